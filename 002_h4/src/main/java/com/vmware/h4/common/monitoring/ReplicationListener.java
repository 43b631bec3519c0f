/*
 * Connects task monitor callbacks to a job execution. Progress updates are mapped linearly into
 * the execution's progressFrom..progressTo window. On completion, the task's warnings are
 * forwarded to the execution first. A failed task then goes to OnError, while a successful one
 * resumes the execution through the job engine and hands the task result to NextStep.
 */
package com.vmware.h4.common.monitoring;

import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.client.TaskMonitor;

public class ReplicationListener<R, RT> implements TaskMonitor.TaskListener<RT> {
   private final JobExecution<R> execution;
   private final JobEngine jobEngine;
   private final ReplicationListener.NextStep<R, RT> nextStep;
   private final ReplicationListener.OnError onError;
   private final int progressFrom;
   private final int progressTo;

   public ReplicationListener(JobExecution<R> execution, JobEngine jobEngine, ReplicationListener.NextStep<R, RT> nextStep,
         ReplicationListener.OnError onError, int progressFrom, int progressTo) {
      this.execution = execution;
      this.jobEngine = jobEngine;
      this.nextStep = nextStep;
      this.onError = onError;
      this.progressFrom = progressFrom;
      this.progressTo = progressTo;
   }

   public void onComplete(Task<RT> task) {
      task.warnings.forEach(execution::onWarning);
      if (task.isFailed()) {
         this.onError.notify(task.getError());
      } else {
         this.jobEngine.resume(this.execution, unused -> this.nextStep.nextStep(task.getResult()));
      }

   }

   public void onUpdate(Task<RT> task) {
      // Example: with a 20..60 window and the task at 50%, progress is 20 + 40*50/100 = 40.
      // Multiplying before dividing keeps narrow windows moving, and integer division truncates
      // the result.
      int progress = this.progressFrom + (this.progressTo - this.progressFrom) * task.progress / 100;
      this.execution.onProgress(progress);
   }

   public interface NextStep<R, RT> {
      R nextStep(RT result);
   }

   public interface OnError {
      void notify(Exception e);
   }
}
