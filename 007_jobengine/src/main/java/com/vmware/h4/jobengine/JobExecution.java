package com.vmware.h4.jobengine;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecution<R> {

   private static final Logger log = LoggerFactory.getLogger(JobExecution.class);

   public final String user;
   public final Task<R> task;
   /**
    * Volatile, so once one thread completes or fails the task, other threads see it and drop later
    * progress, touches and warnings.
    */
   public volatile boolean isCompleted = false;

   protected final TaskRepository<R> taskRepo;
   protected final List<JobListener<R>> listeners;
   protected final List<String> logTruncateList;

   public JobExecution(String user, Task<R> task, TaskRepository<R> taskRepo,
            List<JobListener<R>> listeners, List<String> logTruncateList) {
      this.user = user;
      this.task = task;
      this.taskRepo = taskRepo;
      this.listeners = listeners;
      this.logTruncateList = logTruncateList;
   }

   public void onProgress(int progress) {
      // After completion, progress is logged as an error and dropped, and listeners are not
      // called.
      if (isCompleted) {
         log.error("Cannot progress already completed task {} to {}", task.id, progress);
         return;
      }

      log.trace("Task {} has progressed to {}", task.id, progress);
      taskRepo.progress(task.user, task.id, progress);
      for (JobListener<R> listener : listeners) {
         try {
            listener.onProgress(progress);
         } catch (Exception e) {
            log.error("JobListener::onProgress failure", e);
         }
      }
   }

   public void onWarning(Exception error, Exception cause) {
      onWarning(new TaskWarning(error, cause));
   }

   public void onWarning(TaskWarning warning) {
      if (isCompleted) {
         log.error("Cannot add warning {} to an already completed task {}", warning, task.id);
         return;
      }

      log.debug("Adding warning {} to task {}", warning, task.id);
      taskRepo.addWarning(task.user, task.id, warning);
   }

   /**
    * In case double progress is given -> round it and use that
    * 
    * @param progress from 0 to 100
    */
   public void onProgress(double progress) {
      // Rounds half up, so 39.5 becomes 40 and 39.4 becomes 39.
      onProgress((int) Math.round(progress));
   }

   /**
    * Updates the task so that it does not time out; useful e.g. during a long
    * running blocking call that doesn't provide any progress. This method ends
    * up calling {@link TaskRepository#touch} plus any listeners you might have
    */
   public void touch() {
      if (isCompleted) {
         log.error("Cannot touch already completed task {}", task.id);
         return;
      }

      log.trace("Task {} is still alive", task.id);
      taskRepo.touch(task.user, task.id);
      for (JobListener<R> listener : listeners) {
         try {
            listener.onTouch();
         } catch (Exception e) {
            log.error("JobListener::onTouch failure", e);
         }
      }
   }

   public Task<R> onComplete(R result) {
      if (isCompleted) {
         log.error("Cannot complete already completed task {} with result {}", task.id, result);
         return taskRepo.find(task.user, task.id);
      }

      Object taskResult = result;
      // Only the logged text is shortened: for the listed workflow types, 100 characters plus
      // "...". The stored result is unchanged.
      if (result != null && result.toString().length() > 100) {
         // truncate long results of the listed workflow types in the log
         if (logTruncateList.contains(task.workflowInfo.type)) {
            taskResult = result.toString().substring(0, 100) + "...";
         }
      }

      log.debug("Task {} ({}) completed with result {}", task.id, task.workflowInfo, taskResult);

      // The result is stored before the flag is set, so listeners receive the task as stored.
      Task<R> updatedTask = taskRepo.complete(task.user, task.id, result);
      isCompleted = true;
      // Each listener gets onSuccess and then onCompleted. A listener that throws is logged and
      // does not stop the others.
      for (JobListener<R> listener : listeners) {
         try {
            listener.onSuccess(result);
         } catch (Exception e) {
            log.error("JobListener::onSuccess failure", e);
         }

         try {
            listener.onCompleted(updatedTask);
         } catch (Exception e) {
            log.error("JobListener::onCompleted failure", e);
         }
      }

      return updatedTask;
   }

   public Task<R> onFail(Exception e) {
      // A second completion or failure is ignored, and the stored task is returned instead.
      if (isCompleted) {
         log.error("Cannot fail already completed task {} with '{}'", task.id, e.getMessage());
         return taskRepo.find(task.user, task.id);
      }

      log.error("Task {} ({}) has failed", task.id, task.workflowInfo, e);
      // The failure is stored before the flag is set. Each listener then gets onFail and
      // onCompleted, with errors logged.
      Task<R> updatedTask = taskRepo.fail(task.user, task.id, e);
      isCompleted = true;
      for (JobListener<R> listener : listeners) {
         try {
            listener.onFail(e);
         } catch (Exception e2) {
            log.warn("JobListener::onFail failure", e2);
         }

         try {
            listener.onCompleted(updatedTask);
         } catch (Exception e2) {
            log.warn("JobListener::onCompleted failure", e2);
         }
      }

      return updatedTask;
   }

   /**
    * Warning: this method returns the progress from the task repository as we
    * don't keep it locally. As such it might be expensive call.
    * 
    * @return current progress in range of <0-100>
    */
   public int getProgress() {
      return taskRepo.find(task.user, task.id).progress;
   }

   /**
    * Marks the task as running in the task repository.
    */
   public void markAsRunning() {
      taskRepo.markAsRunning(task.user, task.id);
   }
   
}
