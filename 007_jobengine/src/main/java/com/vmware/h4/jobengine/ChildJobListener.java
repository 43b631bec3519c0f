/*
 * Relays one child job's events to its parent execution: progress from 0 to 100 is mapped into the
 * parent's range, touches keep the parent alive, success resumes the parent with nextStep applied
 * to the child's result, and failure fails the parent with the same exception.
 */
package com.vmware.h4.jobengine;

import java.util.function.Function;

/**
 * ChildJobListener listens for progress from a child job and maps it into the
 * progress range of the parent job.
 */
public class ChildJobListener<CR, PR> implements JobListener<CR> {

   public final JobExecution<PR> parentExecution;
   public final double progressStart;
   public final double progressRange;
   public final Function<CR, PR> nextStep;
   public final JobEngine jobEngine;

   public ChildJobListener(JobExecution<PR> parentExecution, int progressFrom, int progressTo,
            Function<CR, PR> nextStep, JobEngine jobEngine) {
      this.parentExecution = parentExecution;

      this.progressStart = progressFrom;
      this.progressRange = progressTo - progressFrom;

      this.nextStep = nextStep;

      this.jobEngine = jobEngine;
   }

   @Override
   public void onProgress(int progress) {
      // transform from <0, 100> to <progressStart, progressStart +
      // progressRange>
      double ourProgress = progressStart + (progress / 100.0) * progressRange;
      // For example, with progressFrom 20 and progressTo 60, child progress 50 gives 20 + 0.5 * 40
      // = 40.
      parentExecution.onProgress(ourProgress);
   }

   @Override
   public void onTouch() {
      parentExecution.touch();
   }

   @Override
   public void onSuccess(CR result) {
      // Reports progressTo before the parent resumes.
      onProgress(100);
      // Schedules the parent's next pass in its user's pool; the lambda ignores its execution
      // argument.
      jobEngine.resume(parentExecution, p -> nextStep.apply(result));
   }

   @Override
   public void onFail(Exception e) {
      parentExecution.onFail(e);
   }
}
