/*
 * Wraps one replication recovery job so that its run is recorded under a step execution.
 * beginRecovery is written before the wrapped job runs. After the completion callback is
 * forwarded, endRecovery gets the task state, its warnings, and the error, which is null when the
 * task succeeded. Listener callbacks reach the wrapped job only if that job is itself a
 * JobListener.
 */
package com.vmware.h4.recoveryplan.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionRepoBase;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class RecoveryPlanReplicationRecoveryJobWrapper<R, T> implements Job<T>, JobListener<T> {
   @Autowired
   protected RecoveryPlanExecutionRepoBase<R, ?, ?, ?> executionRepo;

   protected final Job<T> job;
   protected final Optional<JobListener<T>> listener;
   protected final UUID execStepId;
   protected final R replication;

   public RecoveryPlanReplicationRecoveryJobWrapper(Job<T> job, UUID execStepId, R replication) {
      this.job = job;
      // When the job is not a listener, every callback below except the recovery bookkeeping in
      // onCompleted does nothing.
      this.listener = (job instanceof JobListener) ? Optional.of((JobListener<T>) job) : Optional.empty();
      this.execStepId = execStepId;
      this.replication = replication;
   }

   @Override
   public T execute(JobExecution<T> jobExecution) {
      // The task id keys the recovery record so that onCompleted can end the same record.
      executionRepo.beginRecovery(jobExecution.task.id, execStepId, replication);
      return job.execute(jobExecution);
   }

   @Override
   public void onProgress(int progress) {
      listener.ifPresent(l -> l.onProgress(progress));
   }

   @Override
   public void onTouch() {
      listener.ifPresent(l -> l.onTouch());
   }

   @Override
   public void onSuccess(T result) {
      listener.ifPresent(l -> l.onSuccess(result));
   }

   @Override
   public void onFail(Exception e) {
      listener.ifPresent(l -> l.onFail(e));
   }

   @Override
   public void onCompleted(Task<T> completedTask) {
      listener.ifPresent(l -> l.onCompleted(completedTask));
      executionRepo.endRecovery(completedTask.id, completedTask.state.toString(), completedTask.warnings,
                                completedTask.isSucceeded() ? null : completedTask.getError(), replication);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return job.getWorkflowInfo();
   }
}
