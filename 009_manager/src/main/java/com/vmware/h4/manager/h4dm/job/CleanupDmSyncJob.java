/*
 * Removes sync artifacts for one replication in two remote steps. The source replicator's cleanup
 * task is awaited up to 50% progress, then the syncing flag is cleared and the destination
 * replicator's cleanup is awaited up to 99%. The replication details are read once up front and
 * reused for both steps and as the job's result. If the destination reports the replication as
 * already recovered, the job completes with a warning instead of failing.
 */
package com.vmware.h4.manager.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupDmSyncJob extends BaseDmReplicationJob<DmReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(CleanupDmSyncJob.class);

    protected final String replicationId;

    protected final boolean fullCleanup;

    public CleanupDmSyncJob(String replicationId, boolean fullCleanup) {

        this.replicationId = replicationId;
        this.fullCleanup = fullCleanup;
    }

    @Override
    public DmReplicationInfo execute(JobExecution<DmReplicationInfo> jobExecution) {

        // Both clean-up steps use this snapshot's replicator ids and owner.
        DmReplicationInfo replicationInfo = getReplicationInfo(replicationId);
        log.debug("Cleaning-up sync for replication {} (full clean-up: {})", replicationId, fullCleanup);
        //TOOD: disable lock for cleanup
        //TOOD: terminate running sync tasks

        //---------- Clean up sync source -------

        log.debug("Cleaning-up sync source for replication {}", replicationId);
        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        ApiTask<Void> task;
        // The client is closed when the try block ends; only the returned ApiTask is kept and
        // followed by nextStep.
        try (ReplicatorClient client = replicatorConnector.acquire(srcReplicatorId)) {
            task = client.cleanupSyncSource(replicationId, replicationInfo.owner);
        }

        //---------- Clean up sync destination -------

        return nextStep(
            jobExecution, task, srcReplicatorId, 50,
            nothing -> {
                log.debug("Cleaned-up source for replication {}", replicationId);
                jobExecution.touch();
                // The syncing flag is cleared only after the source cleanup succeeds, and before
                // the destination step starts.
                stateRepo.clearSyncing(replicationId);

                log.debug("Cleaning-up destination for replication {}", replicationId);
                return cleanupDestination(jobExecution, replicationInfo);
            }
        );
    }

    protected DmReplicationInfo cleanupDestination(JobExecution<DmReplicationInfo> jobExecution,
                                                   DmReplicationInfo replicationInfo) {

        UUID dstReplicatorId = replicationInfo.destinationLocation.replicatorId;
        ApiTask<Void> task;
        try (ReplicatorClient client = replicatorConnector.acquire(dstReplicatorId)) {
            task = client.cleanupSyncDestination(replicationId, replicationInfo.owner);
        }

        return nextStep(jobExecution, task, dstReplicatorId, 99,
            nothing -> replicationInfo,
            e -> {
                // AlreadyRecoveredException becomes a warning and the job completes with the
                // replication info read at the start; every other error fails the job.
                if (e instanceof AlreadyRecoveredException) {
                    jobExecution.onWarning(e, null);
                    jobExecution.onComplete(replicationInfo);
                } else {
                    jobExecution.onFail(e);
                }
            }
        );
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {

        return new WorkflowInfo("cleanupSync", "dmReplication", replicationId);
    }
}
