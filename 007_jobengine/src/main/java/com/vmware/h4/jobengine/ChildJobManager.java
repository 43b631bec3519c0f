package com.vmware.h4.jobengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChildJobManager manages execution of multiple independent {@link Job}s as
 * part of a shared parent job. It monitors child job progress and aggregates
 * results. Once all child jobs have completed, the parent either continues
 * with the next step or is handed to the error callback.
 * 
 * @see ChildJobExecutor
 */
public class ChildJobManager<R, T> {

   private static final Logger log = LoggerFactory.getLogger(ChildJobManager.class);

   public final JobExecution<T> parentExecution;
   public final double progressStart;
   public final double progressRange;
   public final List<? extends Job<R>> childJobs;
   public final OnError onError;
   public final Function<List<R>, T> nextStep;

   protected final Map<Integer, Integer> progressMap = new ConcurrentHashMap<>();
   protected final Map<Integer, Task<R>> resultMap = new ConcurrentHashMap<>();
   protected final AtomicBoolean allCompleted = new AtomicBoolean();
   protected final List<ThreadConfigurer<?>> parentThreadConfigurers;

   /**
    * @see ChildJobManager#ChildJobManager(JobExecution, double, double,
    *      List, OnError, Function, List) Same constructor but for single
    *      child job
    */
   public ChildJobManager(JobExecution<T> parentExecution, double progressFrom, double progressTo,
            Job<R> childJob, OnError onError, Function<List<R>, T> nextStep) {
      this(parentExecution, progressFrom, progressTo, Collections.singletonList(childJob), onError,
               nextStep, null);
   }

   /**
    * @see ChildJobManager#ChildJobManager(JobExecution, double, double,
    *      List, OnError, Function, List) Same constructor but for single
    *      child job and no custom OnError callback
    */
   public ChildJobManager(JobExecution<T> parentExecution, double progressFrom, double progressTo,
            Job<R> childJob, Function<List<R>, T> nextStep) {
      // The single-child shortcut without a callback fails the parent with the first child error
      // through onFailure.
      this(parentExecution, progressFrom, progressTo, childJob
               , ChildJobManager::onFailure
               , nextStep);
   }

   /**
    * Constructor allowing you to have custom error handling logic and treat
    * partial success as such (if some of your workflows may fail but it doesn't
    * mean that the final result is not usable). Otherwise it is better to use
    * one of the simpler constructors
    * 
    * @see #fork
    * 
    * @param parentExecution parent workflow execution
    * @param progressFrom Starting progress to use for these workflows
    * @param progressTo Ending progress to use for these workflows
    * @param childJobs The list of child workflows we will execute
    * @param onError Custom callback for error situations
    * @param nextStep Callback for the next action when all child tasks have
    *           successfully completed
    */
   public ChildJobManager(JobExecution<T> parentExecution, double progressFrom, double progressTo,
            List<? extends Job<R>> childJobs, OnError onError, Function<List<R>, T> nextStep,
            List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers) {
      // Rejects a null or empty list. With no children, nothing would resume the parent, and the
      // progress average would divide by zero.
      if (childJobs == null || childJobs.isEmpty()) {
         throw new IllegalArgumentException("At least one child job needs to be given!");
      }

      this.parentExecution = parentExecution;

      this.progressStart = progressFrom;
      this.progressRange = progressTo - progressFrom;

      this.childJobs = childJobs;

      this.nextStep = nextStep;

      this.onError = onError;

      // Seeds one entry per child id from 0 to n-1 before any child reports.
      for (int i = 0; i < childJobs.size(); i++) {
         progressMap.put(i, 0);
      }

      this.parentThreadConfigurers = parentThreadConfigurers != null
               ? ThreadConfigurer.initializeAll(parentThreadConfigurers)
               : Collections.emptyList();
   }

   /**
    * Run the given child workflows as part of this parent job. The current
    * pass of the parent job always ends here by throwing
    * {@link SuspendExecution}; the parent is resumed with the child results
    * once all child workflows have finished.
    */
   public void fork(String user, JobEngine jobEngine,
            List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      // Ids are list positions, matching the keys of progressMap and resultMap.
      int id = 0;
      for (Job<R> job : childJobs) {
         jobEngine.execute(user, false, job, new ChildListener(id++, jobEngine), configurerClasses);
      }

      // Always thrown, so this pass neither completes nor fails the parent. The single winner in
      // onCompleted resumes or fails it.
      throw new SuspendExecution();
   }

   /**
    * Default handling: fail the parent with the first failed task's error. failedTasks must not be
    * empty.
    */
   protected static <R, T> void onFailure(JobExecution<T> parentExecution,
            List<Task<R>> succeededTasks, List<Task<R>> failedTasks) {
      log.warn("Child job failures {}", failedTasks);

      // fail the parent with the error of the first failed child
      parentExecution.onFail(failedTasks.get(0).getError());
   }

   @FunctionalInterface
   public interface OnError<R, T> {

      void onError(JobExecution<T> parentExecution, List<Task<R>> succeededTasks,
               List<Task<R>> failedTasks);
   }

   public class ChildListener implements JobListener<R> {

      public final JobEngine jobEngine;
      public final int id;

      public ChildListener(int id, JobEngine jobEngine) {
         this.id = id;
         this.jobEngine = jobEngine;
      }

      @Override
      public void onProgress(int progress) {
         // A repeated report from the same child overwrites its earlier value.
         progressMap.put(id, progress);

         // total progress in range <0, 100>
         double totalProgress = 0;
         for (int individualProgress : progressMap.values()) {
            totalProgress += individualProgress;
         }
         // For example, two children at 100 and 0 average 50. With start 0 and range 80, the
         // parent reports 40.
         totalProgress = totalProgress / childJobs.size();

         // calculate this to transform <0, 100> to <progressStart,
         // progressStart + progressRange>
         double parentProgress = progressStart + totalProgress / 100 * progressRange;
         parentExecution.onProgress(parentProgress);
      }

      @Override
      public void onTouch() {
         parentExecution.touch();
      }

      @Override
      public void onCompleted(Task<R> completedTask) {
         // Keyed by child id, so the map size counts distinct finished children.
         resultMap.put(id, completedTask);

         completedTask.warnings.forEach(parentExecution::onWarning);

         // only do execution when all tasks have reported back, and only once
         boolean isLast = false;
         // Several children can finish at nearly the same time and each may see a full map.
         // compareAndSet lets exactly one of them continue, so the parent is resumed or failed
         // only once.
         if (resultMap.size() == childJobs.size()) {
            isLast = allCompleted.compareAndSet(false, true);
         }

         if (isLast == false) {
            return;
         }

         try {
            // this may run on a child's thread: set up the parent's thread
            // configuration for the callbacks and clear it afterwards
            ChildJobManager.this.parentThreadConfigurers.forEach(ThreadConfigurer::configure);

            // The copy is a fixed snapshot to partition. partitioningBy always yields both keys,
            // so neither list below is null.
            Map<Boolean, List<Task<R>>> results = new ArrayList<>(resultMap.values()).stream()
                     .collect(Collectors.partitioningBy(task -> !task.isFailed()));

            List<Task<R>> succeededTasks = results.get(true);
            List<Task<R>> failedTasks = results.get(false);

            if (failedTasks.isEmpty()) {
               // Results follow the iteration order of resultMap's values. ConcurrentHashMap does
               // not guarantee that this order matches the child ids.
               List<R> childResults = succeededTasks.stream().map(task -> task.getResult())
                        .collect(Collectors.toList());
               // The parent's next pass runs on its user's pool, and the value nextStep returns
               // becomes the parent's result.
               jobEngine.resume(parentExecution, p -> nextStep.apply(childResults));
            } else {
               if (onError == null) {
                  onFailure(parentExecution, succeededTasks, failedTasks);
               } else {
                  onError.onError(parentExecution, succeededTasks, failedTasks);
               }
            }
         } finally {
            // Runs even if a callback throws, so the parent's configuration does not stay on the
            // child's thread.
            parentThreadConfigurers.forEach(ThreadConfigurer::clear);
         }
      }
   }
}
