/*
 * Stops a dormant replication on the destination side: it disables the replication filter for the
 * VM named in the destination's recovery info, then clears the recovered disks stored for the
 * replication. The job does nothing and returns null when there is no destination state or no
 * recovery info. The filter task is chained through nextStep at progress 60, and the cleanup runs
 * only after that task completes.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StopDormantReplicationJob extends BaseReplicationJob implements Job<Void> {
    private static final Logger log = LoggerFactory.getLogger(StopDormantReplicationJob.class);
    /**
     * Workflow name used in getWorkflowInfo for this job.
     */
    private static final String PRIVATE_STOP_DORMANT = "__private_stopDormant";
    @Autowired
    protected JobFactory jobFactory;

    private final ReplicationInfo replicationInfo;

    public StopDormantReplicationJob(ReplicationInfo replicationInfo) {
        super();

        this.replicationInfo = replicationInfo;
    }

    @Override
    public Void execute(JobExecution<Void> execution) {
        if (replicationInfo.destinationState == null ||
                replicationInfo.destinationState.recoveryInfo == null) {
            return null;
        }

        RecoveryInfo recoveryInfo = replicationInfo.destinationState.recoveryInfo;
        ReplicatorInfo destinationReplicator =
                findReplicator(replicationInfo.settings.destinationLocation.replicatorId);

        // Despite its name, this holds the destination replicator's id, which nextStep uses to
        // follow the filter task.
        UUID replicationId = destinationReplicator.id;
        ApiTask<Void> disableFilter;
        try (ReplicatorClient client = replicatorConnector.acquire(destinationReplicator)) {
            disableFilter =
                    client.disableFilter(recoveryInfo.vcId, recoveryInfo.vmId,
                            currentOwner());
        }
        return nextStep(execution, disableFilter, replicationId, 60, t -> {
            return filterStopped(execution, replicationInfo);
        });
    }

    /**
     * Replaces the stored recovered disks with an empty map, so no content ids remain for later
     * reuse.
     */
    private Void filterStopped(JobExecution<Void> jobExecution, ReplicationInfo replicationInfo) {
        log.debug("Removing recovered disks for replication {}", replicationInfo.id);
        replicationRepo.setRecoveredDisks(
                replicationInfo.id, Collections.emptyMap());
        return null;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(PRIVATE_STOP_DORMANT, "replication", replicationInfo.id);
    }
}
