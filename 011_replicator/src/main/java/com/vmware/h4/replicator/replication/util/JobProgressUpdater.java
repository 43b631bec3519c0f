/*
 * A progress callback that maps a sub-step's 0–100 percent onto the job's range, from the job's
 * progress at construction up to progressTo.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.jobengine.JobExecution;

import java.util.function.Consumer;

public class JobProgressUpdater implements Consumer<Integer> {
   private final int progressFrom;
   private final int progressTo;
   private final JobExecution<?> execution;

   public JobProgressUpdater(JobExecution<?> execution, int progressTo) {
      this.progressFrom = execution.getProgress();
      this.progressTo = progressTo;
      this.execution = execution;
   }

   @Override
   public void accept(Integer progress) {
      if (progress == null)
         return;

      // From 20 to 60 with input 50 gives 20 + 40*50/100 = 40; integer division truncates.
      int newProgress = progressFrom + (progressTo - progressFrom) * progress / 100;
      execution.onProgress(newProgress);
   }
}
