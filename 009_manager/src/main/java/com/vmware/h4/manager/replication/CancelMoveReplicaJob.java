/*
 * Cancels an in-progress move of replica files for one replication on its destination replicator.
 * execute resolves the destination replicator and runs cancelMoveReplicaDestination under the
 * replication lock. That method checks that the replication is moving its replica, starts the
 * remote cancel task, and hands it to nextStep with a target progress of 100. When the task
 * succeeds, updateDestinationState stores the returned destination state and returns the
 * replicated disks. onCompleted releases the lock.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CancelMoveReplicaJob extends BaseReplicationJob implements Job<List<ReplicatedDiskInfo>>,
        JobListener<List<ReplicatedDiskInfo>> {
    private static final Logger log = LoggerFactory.getLogger(CancelMoveReplicaJob.class);

    /**
     * The replication snapshot given at construction. The moving-replica check reads its
     * destinationState from this snapshot, not from a fresh copy in the repository.
     */
    protected final ReplicationInfo replication;

    @Autowired protected DestinationStateRepo destinationStateRepo;

    /**
     * Executes this job only for the specified {@link ReplicationInfo}, cancelling its
     * active move replica operation.
     *
     * @param replication the ReplicationInfo for which the job is executed.
     */
    public CancelMoveReplicaJob(ReplicationInfo replication) {
        this.replication = replication;
    }

    @Override
    public List<ReplicatedDiskInfo> execute(JobExecution<List<ReplicatedDiskInfo>> jobExecution) {
        log.debug("Cancelling active move replica operation for replication {}", replication.id);

        // Get the destination Replicator instance.
        ReplicatorInfo destination = findReplicator(replication.settings.destinationLocation.replicatorId);
        jobExecution.onProgress(0);

        return lock(replication.id, jobExecution,
                unused -> cancelMoveReplicaDestination(jobExecution, destination));
    }

    protected List<ReplicatedDiskInfo> cancelMoveReplicaDestination(
            JobExecution<List<ReplicatedDiskInfo>> jobExecution, ReplicatorInfo destination) {
        // This runs inside the lock callback, so progress 5 is reported only after the lock has
        // been acquired.
        jobExecution.onProgress(5);

        // Verify that a move replica operation is in progress for this replication.
        if (replication.destinationState != null && !replication.destinationState.isMovingReplica) {
            // A null destinationState skips this check and the cancel request is still sent; only
            // a known state that is not moving is rejected.
            throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("isMovingReplica",
                    Boolean.FALSE.toString());
        }

        ApiTask<DestinationReplicationState> cancelTask;
        try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
            // The client is closed right after the cancel task starts; only the task and the
            // destination ID are carried on to nextStep.
            cancelTask = client.cancelMoveReplicaFiles(currentOwner(), replication.id);
        }
        return nextStep(jobExecution, cancelTask, destination.id, 100,
                result -> updateDestinationState(result));
    }

    protected List<ReplicatedDiskInfo> updateDestinationState(
            DestinationReplicationState destinationState) {
        // Persists the state returned by the cancel task for this replication before the disk list
        // is built from the same replication object.
        destinationStateRepo.update(replication, destinationState);
        return replicationService.getReplicatedDisks(replication);
    }

    @Override
    public void onCompleted(Task<List<ReplicatedDiskInfo>> completedTask) {
        // Releases the replication lock taken in execute.
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("cancelMoveReplicaFiles", "replication", replication.id);
    }

}
