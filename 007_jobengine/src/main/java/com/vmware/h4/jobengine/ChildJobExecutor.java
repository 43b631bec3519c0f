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
 * ChildJobExecutor manages execution of multiple independent {@link Job}s as
 * part of a shared parent job. It monitors child job progress and aggregates
 * results. Once all child jobs have completed, the parent either continues
 * with the next step or is handed to the error callback.
 * 
 * @see ChildJobManager
 */
public class ChildJobExecutor<T> {

   private static final Logger log = LoggerFactory.getLogger(ChildJobExecutor.class);

   public final JobExecution<T> parentExecution;
   public final double progressStart;
   public final double progressRange;
   public final List<Job<? extends Object>> childJobs;
   public final OnError onError;
   public final Function<List<Task<?>>, T> nextStep;

   protected final Map<Integer, Integer> progressMap = new ConcurrentHashMap<>();
   protected final Map<Integer, Task<?>> resultMap = new ConcurrentHashMap<>();
   private final AtomicBoolean allReported = new AtomicBoolean(false);
   protected final List<ThreadConfigurer<?>> parentThreadConfigurers;

   /**
    * Constructor allowing you to have custom error handling logic and treat
    * partial success as such (if some of your workflows may fail but it doesn't
    * mean that the final result is not usable).
    * 
    * @param parentExecution parent workflow execution
    * @param progressFrom Starting progress to use for these workflows
    * @param progressTo Ending progress to use for these workflows
    * @param childJobs The list of child workflows we will execute
    * @param onError Custom callback for error situations
    * @param nextStep Callback for the next action when all child tasks have
    *           successfully completed
    */
   public ChildJobExecutor(JobExecution<T> parentExecution, double progressFrom, double progressTo,
            List<Job<?>> childJobs, OnError onError, Function<List<Task<?>>, T> nextStep,
            List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers) {
      // Rejects a null or empty list. With no children, no listener would ever call onCompleted,
      // so the parent would stay suspended, and the progress average would divide by zero.
      if (childJobs == null || childJobs.isEmpty()) {
         throw new IllegalArgumentException("At least one child job needs to be given!");
      }

      this.parentExecution = parentExecution;

      this.progressStart = progressFrom;
      // Kept as a width, so each update is one multiply-add. For example, 20 to 60 gives start 20
      // and range 40.
      this.progressRange = progressTo - progressFrom;

      this.childJobs = (List) childJobs;

      this.nextStep = nextStep;

      this.onError = onError;

      // Every child starts at 0, so the map holds one entry for each child id from 0 to n-1.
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
    * {@link SuspendExecution}; the parent is resumed once all child workflows
    * have finished.
    */
   public void execute(String user, JobEngine jobEngine,
            List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      // Ids are list positions, the same keys that progressMap is seeded with and that resultMap
      // fills.
      int id = 0;
      for (Job<?> job : childJobs) {
         jobEngine.execute(user, false, job, new ChildListener(id++, jobEngine), configurerClasses);
      }

      // Always thrown, even after every child was submitted. JobEngine.execute catches it, so this
      // pass neither completes nor fails the parent. The last child to complete resumes it.
      throw new SuspendExecution();
   }

   /**
    * Default handling: the parent fails with the error of the first failed task. failedTasks must
    * not be empty.
    */
   protected static <R> void onFailure(JobExecution<R> parentExecution, List<Task<?>> succeededTasks,
            List<Task<?>> failedTasks) {
      log.warn("Child job failures {}", failedTasks);

      // fail the parent with the error of the first failed child
      parentExecution.onFail(failedTasks.get(0).getError());
   }

   @FunctionalInterface
   public interface OnError<T> {

      void onError(JobExecution<T> parentExecution, List<Task<?>> succeededTasks,
               List<Task<?>> failedTasks);
   }

   public class ChildListener<R> implements JobListener<R> {

      public final JobEngine jobEngine;
      public final int id;

      public ChildListener(int id, JobEngine jobEngine) {
         this.id = id;
         this.jobEngine = jobEngine;
      }

      @Override
      public void onProgress(int progress) {
         // Keyed by child id, so a repeated report from the same child replaces its earlier value
         // instead of adding to it.
         progressMap.put(id, progress);

         // total progress in range <0, 100>
         double totalProgress = 0;
         for (int individualProgress : progressMap.values()) {
            totalProgress += individualProgress;
         }
         // For example, three children at 100, 50 and 0 average 50. With start 20 and range 40,
         // the parent reports 40.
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
         // Keyed by child id, so the size check below counts distinct children that have finished.
         resultMap.put(id, completedTask);

         completedTask.warnings.forEach(parentExecution::onWarning);

         // only do execution when all tasks have reported back
         if (resultMap.size() != childJobs.size()) {
            return;
         }
         // only one thread may go on to resume or fail the parent
         if (!allReported.compareAndSet(false, true)) {
            return;
         }

         try {
            // this may run on a child's thread: set up the parent's thread
            // configuration for the callbacks and clear it afterwards
            ChildJobExecutor.this.parentThreadConfigurers.forEach(ThreadConfigurer::configure);

            // Copying the values gives a fixed snapshot to partition. partitioningBy always yields
            // both the true and false keys, so neither list below is null.
            Map<Boolean, List<Task<?>>> results = new ArrayList<>(resultMap.values()).stream()
                     .collect(Collectors.partitioningBy(task -> !task.isFailed()));

            List<Task<?>> succeededTasks = results.get(true);
            List<Task<?>> failedTasks = results.get(false);

            if (failedTasks.isEmpty()) {
               // all children done: report the end of our progress range
               parentExecution.onProgress(progressStart + progressRange);
               // The parent's next pass runs on its user's pool, and the value nextStep returns
               // becomes the parent's result.
               jobEngine.resume(parentExecution, p -> nextStep.apply(succeededTasks));
            } else {
               // With no callback, the parent fails with the first child error.
               if (onError == null) {
                  onFailure(parentExecution, succeededTasks, failedTasks);
               } else {
                  onError.onError(parentExecution, succeededTasks, failedTasks);
               }
            }
         } finally {
            // Runs even if a callback throws, so the parent's configuration does not stay on this
            // thread.
            parentThreadConfigurers.forEach(ThreadConfigurer::clear);
         }
      }
   }
}
