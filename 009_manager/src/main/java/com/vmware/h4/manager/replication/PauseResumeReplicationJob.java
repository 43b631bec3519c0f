/*
 * Pauses or resumes one replication on both of its replicators, then records the new states.
 * execute rejects a replication that has no destination state, or whose recovery is complete or in
 * progress. It then resolves both replicators and requests the replication lock. Everything after
 * that runs from onLock as a chain of replicator tasks, and each continuation receives the
 * previous task's result. Pausing goes destination then source, resuming goes source then
 * destination, and both paths end in finish; the lock taken in execute is released in onCompleted.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.IllegalStateException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class PauseResumeReplicationJob extends BaseReplicationJob implements Job<ReplicationInfo>, JobListener<ReplicationInfo> {
   /**
    * Fixed at construction; it selects the pause or resume chain in onLock and the action name
    * reported by getWorkflowInfo.
    */
   private final boolean isPause;
   protected final ReplicationInfo replicationInfo;

   @Autowired
   protected SourceStateRepo sourceStateRepo;
   @Autowired
   protected DestinationStateRepo destinationStateRepo;

   public PauseResumeReplicationJob(boolean isPause, ReplicationInfo replicationInfo) {
      this.isPause = isPause;
      this.replicationInfo = replicationInfo;
   }

   @Override
   public ReplicationInfo execute(JobExecution<ReplicationInfo> jobExecution) {
      jobExecution.onProgress(0);

      if (replicationInfo.destinationState == null) {
         throw new IllegalStateException("destinationState", "null");
      }
      // A missing recoveryInfo yields a null state, which passes the next check, so a replication
      // that was never recovered can still be paused or resumed.
      RecoveryState recoveryState = replicationInfo.destinationState.recoveryInfo == null ?
            null : replicationInfo.destinationState.recoveryInfo.recoveryState;
      // recoveryState.name() below is only reached for these two enum values, so it never sees
      // null.
      if (recoveryState == RecoveryState.COMPLETE || recoveryState == RecoveryState.IN_PROGRESS) {
         throw new IllegalStateException("recoveryState", recoveryState.name());
      }

      // Both replicators are looked up before the lock is requested, so this lookup happens
      // outside the locked section.
      ReplicatorInfo source = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);
      ReplicatorInfo destination = findReplicator(replicationInfo.settings.destinationLocation.replicatorId);

      // The lambda ignores its argument; all further work starts from onLock with the replicators
      // resolved above.
      return lock(replicationInfo.id, jobExecution, unused -> onLock(jobExecution, source, destination));
   }

   protected ReplicationInfo onLock(JobExecution<ReplicationInfo> jobExecution, ReplicatorInfo source,
                                    ReplicatorInfo destination) {
      jobExecution.onProgress(5);
      return isPause ?
            doPause(jobExecution, source, destination) :
            doResume(jobExecution, source, destination);
   }

   protected ReplicationInfo doPause(JobExecution<ReplicationInfo> jobExecution, ReplicatorInfo source,
                                     ReplicatorInfo destination) {
      jobExecution.onProgress(10);

      // The destination side is paused first. The source pause is only requested once this task's
      // result reaches continuePause, which carries that destination state forward so finish can
      // store both.
      ApiTask<DestinationReplicationState> pauseDestTask = withReplicatorClient(destination,
            client -> client.pauseDestinationReplication(currentOwner(), replicationInfo.id));

      return nextStep(jobExecution, pauseDestTask, destination.id, 50, result ->
            continuePause(jobExecution, source, result));
   }

   protected ReplicationInfo continuePause(JobExecution<ReplicationInfo> jobExecution, ReplicatorInfo source,
                                           DestinationReplicationState destinationReplicationState) {
      jobExecution.onProgress(50);

      ApiTask<SourceReplicationState> pauseSourceTask = withReplicatorClient(source,
            client -> client.pauseSourceReplication(currentOwner(), replicationInfo.id));

      // finish gets true as the paused flag, the source state just returned and the destination
      // state from the earlier step.
      return nextStep(jobExecution, pauseSourceTask, source.id, 90, result ->
            finish(jobExecution, true, result, destinationReplicationState, source.id));
   }

   protected ReplicationInfo doResume(JobExecution<ReplicationInfo> jobExecution, ReplicatorInfo source,
                                      ReplicatorInfo destination) {
      jobExecution.onProgress(10);

      // Resume runs in the reverse order of pause: source first, and its state and replicator id
      // are carried into continueResume.
      ApiTask<SourceReplicationState> resumeSourceTask = withReplicatorClient(source,
            client -> client.resumeSourceReplication(currentOwner(), replicationInfo.id));

      return nextStep(jobExecution, resumeSourceTask, source.id, 50, result ->
            continueResume(jobExecution, destination, result, source.id));
   }

   protected ReplicationInfo continueResume(JobExecution<ReplicationInfo> jobExecution, ReplicatorInfo destination,
                                            SourceReplicationState sourceReplicationState, UUID sourceReplicatorId) {
      jobExecution.onProgress(50);

      ApiTask<DestinationReplicationState> resumeDestTask = withReplicatorClient(destination,
            client -> client.resumeDestinationReplication(currentOwner(), replicationInfo.id));

      return nextStep(jobExecution, resumeDestTask, destination.id, 90, result ->
            finish(jobExecution, false, sourceReplicationState, result, sourceReplicatorId));
   }

   protected ReplicationInfo finish(JobExecution<ReplicationInfo> jobExecution, boolean isPaused,
                                    SourceReplicationState sourceReplicationState,
                                    DestinationReplicationState destinationReplicationState,
                                    UUID sourceReplicatorId) {
      // Source states are stored per replicator as a list, so the single state is wrapped, while
      // the destination state is stored against the replication. The paused flag is written last,
      // and the updated ReplicationInfo becomes the job's result.
      sourceStateRepo.update(sourceReplicatorId, Collections.singletonList(sourceReplicationState));
      destinationStateRepo.update(replicationInfo, destinationReplicationState);
      jobExecution.onProgress(90);
      return replicationRepo.updatePausedState(replicationInfo.id, currentOwner(), isAdmin(), isPaused);
   }

   @Override
   public void onCompleted(Task<ReplicationInfo> completedTask) {
      // Releases the lock acquired in execute once the task completes.
      releaseLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(isPause ? "pause" : "resume", "replication", replicationInfo.id);
   }
}
