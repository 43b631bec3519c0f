/*
 * Tears down a DM replication by destroying its source, then its destination, then deleting its
 * record. A failure at either replicator is recorded as a warning and the job moves on to the next
 * step, so deleteReplication is reached on every path once the record is found and the teardown
 * starts. A missing replication ends the job with a warning, and a lock timeout is also turned
 * into a warning before the teardown resumes through jobEngine.
 */
package com.vmware.h4.manager.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.FailedToRemoveDestinationReplication;
import com.vmware.h4.manager.api.exceptions.FailedToRemoveSourceReplication;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopDmReplicationJob extends BaseDmReplicationJob<Void> {
    private static final Logger log = LoggerFactory.getLogger(StopDmReplicationJob.class);

    protected final String replicationId;

    public StopDmReplicationJob(String replicationId) {
        this.replicationId = replicationId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.debug("Stopping replication {}", replicationId);

        DmReplicationInfo replicationInfo;
        // A missing replication is not treated as an error: the job warns and returns null without
        // locking.
        try {
            replicationInfo = getReplicationInfo(replicationId);
        } catch (ReplicationNotFoundException e) {
            log.warn("Replication with ID {} was not found", replicationId);
            jobExecution.onWarning(e, null);
            return null;
        }

        // The lock owner is the current task's ID. The second lambda runs on timeout and continues
        // the teardown instead of failing the job.
        return replicationLocker.lock(
                replicationId, defaultLockTimeout,
                jobExecution.task.id.toString(), jobExecution,
                anonymous -> destroySource(anonymous, replicationInfo),
                () -> {
                    log.warn("Ignoring lock timeout on replication: {}", replicationId);

                    jobExecution.onWarning(new LockTimeoutException(replicationId), null);
                    // Continues with the execution that jobEngine supplies, so the source is still
                    // destroyed even though the lock was not obtained.
                    jobEngine.resume(jobExecution,
                            newJobExec -> destroySource(newJobExec, replicationInfo));
                });
    }

    protected Void destroySource(JobExecution<Void> jobExecution, DmReplicationInfo replicationInfo) {
        log.debug("Destroying source for replication {}", replicationId);

        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        ApiTask<Void> task;

        // Catches failures to acquire the client or submit the task, then goes straight to
        // destroyDestination.
        try {
            try(ReplicatorClient src = replicatorConnector.acquire(srcReplicatorId)) {
                task = src.destroySourceDmReplication(replicationId, currentOwner());
            }
        } catch (Exception e) {
            log.warn("Failed to destroy source for {} in replicator {}", replicationId, srcReplicatorId, e);
            jobExecution.onWarning(new FailedToRemoveSourceReplication(replicationInfo.id), e);
            return destroyDestination(jobExecution, replicationInfo);
        }

        // Both continuations lead to destroyDestination: success calls it directly, and failure
        // records a warning and resumes through jobEngine.
        return nextStep(
                jobExecution, task, srcReplicatorId, 40,
                anonymous -> {
                    log.debug("Successfully destroyed source for replication {}", replicationId);
                    return destroyDestination(jobExecution, replicationInfo);
                },
                e -> {
                    jobExecution.onWarning(new FailedToRemoveSourceReplication(replicationId), e);
                    // The resumed lambda ignores its argument and uses the outer jobExecution.
                    jobEngine.resume(jobExecution, anonymous -> destroyDestination(jobExecution, replicationInfo));
                });
    }

    protected Void destroyDestination(JobExecution<Void> jobExecution, DmReplicationInfo replicationInfo) {
        log.debug("Destroying destination for replication {}", replicationId);

        UUID dstReplicatorId = replicationInfo.destinationLocation.replicatorId;
        ApiTask<Void> task;

        // Follows the same pattern as destroySource, with every path ending in deleteReplication.
        try {
            try(ReplicatorClient dst = replicatorConnector.acquire(dstReplicatorId)) {
                task = dst.destroyDestinatioinDmReplication(replicationId, currentOwner());
            }
        } catch (Exception e) {
            log.warn("Failed to destroy destination for {} in replicator {}", replicationId, dstReplicatorId, e);
            jobExecution.onWarning(new FailedToRemoveDestinationReplication(replicationId), e);
            return deleteReplication();
        }

        return nextStep(
                jobExecution, task, dstReplicatorId, 80,
                anonymous -> {
                    log.debug("Successfully destroyed destination for replication {}", replicationId);
                    return deleteReplication();
                },
                e -> {
                    jobExecution.onWarning(new FailedToRemoveDestinationReplication(replicationId), e);
                    jobEngine.resume(jobExecution, anonymous -> deleteReplication());
                });
    }

    protected Void deleteReplication() {
        log.debug("Deleting replication {}", replicationId);
        // Runs last, whether or not the remote teardowns succeeded.
        replicationRepo.delete(replicationId);
        return null;
    }

    /**
     * Identifies this workflow by action, object type and replication ID, matching the start job's
     * naming.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("stop", "dmReplication", replicationId);
    }
}
