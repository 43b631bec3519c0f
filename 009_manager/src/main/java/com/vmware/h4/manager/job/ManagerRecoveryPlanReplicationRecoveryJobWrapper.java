/*
 * Wraps one replication recovery job of a recovery plan so that a replication that is already
 * recovered counts as success, not failure. The error can arrive two ways: thrown from execute, or
 * reported through the execution's onFail. Both routes check the same condition and end in
 * completeSuccessfully, which records the error as a warning and returns the result the job would
 * have produced. JobExecutionWrapper forwards every other call to the real execution.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.replication.CleanupFailoverTestJob;
import com.vmware.h4.manager.replication.FailoverJob;
import com.vmware.h4.manager.replication.FailoverTestJob;
import com.vmware.h4.manager.replication.PlannedMigrationJob;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.recoveryplan.job.RecoveryPlanReplicationRecoveryJobWrapper;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class ManagerRecoveryPlanReplicationRecoveryJobWrapper<T> extends RecoveryPlanReplicationRecoveryJobWrapper<ReplicationInfo, T> {
	@Autowired protected ReplicationRepo replicationRepo;
	@Autowired protected JobEngine jobEngine;

	public ManagerRecoveryPlanReplicationRecoveryJobWrapper(Job<T> job, UUID execStepId, ReplicationInfo replication) {
		super(job, execStepId, replication);
	}

	@Override
	public T execute(JobExecution<T> jobExecution) {
		// Wrap the execution to provided JobExecution in order to handle the AlreadyRecovered warning and complete successfully instead
		try {
			// The inner job gets the wrapper, not jobExecution, so failures it reports later
			// through onFail meet the same check as the catch blocks below.
			return super.execute(new JobExecutionWrapper(jobExecution));
		} catch (AlreadyRecoveredException are) {
			return completeSuccessfully(jobExecution, are);
		} catch (com.vmware.h4.manager.api.exceptions.IllegalStateException ise) {
			// Only the COMPLETE state, matched ignoring case, counts as already recovered; any
			// other state is rethrown.
			if (RecoveryState.COMPLETE.name().equalsIgnoreCase(ise.state)) {
				return completeSuccessfully(jobExecution, ise);
			} else {
				// Cannot handle otherwise...
				throw ise;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected T completeSuccessfully(JobExecution<T> jobExecution, Exception warning) {
		jobExecution.onWarning(warning, null);

		// A cleanup job completes with a null result.
		if (job instanceof CleanupFailoverTestJob) {
			return null;
		} else if (job instanceof FailoverJob || job instanceof FailoverTestJob || job instanceof PlannedMigrationJob) {
			// The cast is unchecked; it holds only when T is the recoveryInfo type for these three
			// job types.
			return (T) this.replicationRepo
				.getReplication(replication.id)
				.map(r -> r.destinationState)
				.map(ds -> ds.recoveryInfo)
				.orElseThrow(() -> new ReplicationNotFoundException(replication.id));
		} else {
			// There are no other jobs that will throw AlreadyRecovered
			throw new RuntimeException();
		}
	}

	/**
	 * Only user and task reach the superclass, and the other three arguments are null. Progress,
	 * warnings, completion, touch and markAsRunning all go to wrappedExecution; only onFail adds
	 * logic.
	 */
	public class JobExecutionWrapper extends JobExecution<T> {
		protected JobExecution<T> wrappedExecution;

		public JobExecutionWrapper(JobExecution<T> jobExecution) {
			super(jobExecution.user, jobExecution.task, null, null, null);
			this.wrappedExecution = jobExecution;
		}

		@Override
		public void onProgress(int progress) {
			wrappedExecution.onProgress(progress);
		}

		@Override
		public void onWarning(Exception error, Exception cause) {
			wrappedExecution.onWarning(error, cause);
		}

		@Override
		public void onWarning(TaskWarning warning) {
			wrappedExecution.onWarning(warning);
		}

		@Override
		public void onProgress(double progress) {
			wrappedExecution.onProgress(progress);
		}

		@Override
		public void touch() {
			wrappedExecution.touch();
		}

		@Override
		public Task<T> onComplete(T result) {
			return wrappedExecution.onComplete(result);
		}

		@Override
		public Task<T> onFail(Exception e) {
			// Same test as the catch blocks in execute: an AlreadyRecoveredException, or an
			// IllegalStateException whose state is COMPLETE, ignoring case.
			if (e instanceof AlreadyRecoveredException || (e instanceof com.vmware.h4.manager.api.exceptions.IllegalStateException
					&& RecoveryState.COMPLETE.name().equalsIgnoreCase(((com.vmware.h4.manager.api.exceptions.IllegalStateException)e).state))) {
				// Already recovered: complete successfully instead of failing
				jobEngine.resume(this, unused -> {
					return completeSuccessfully(this, e);
				});

				return wrappedExecution.task;
			} else {
				return wrappedExecution.onFail(e);
			}
		}

		@Override
		public int getProgress() {
			return wrappedExecution.getProgress();
		}

		@Override
		public void markAsRunning() {
			wrappedExecution.markAsRunning();
		}
	} 
}
