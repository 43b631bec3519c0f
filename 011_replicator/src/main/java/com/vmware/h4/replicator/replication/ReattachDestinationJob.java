/*
 * Re-attaches an existing destination replication on the HBR server, reusing AttachDestinationJob.
 * The placement, replicated disks and archive settings come from what the repository already holds
 * for this replication. If the stored recovery info shows the replication as recovered, the HBR
 * attach is skipped and the current state is returned. After an attach, and on failure, the job
 * only reports state or fails; the overrides here run no detach or destroy steps.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Collection;

public class ReattachDestinationJob extends AttachDestinationJob {
    public ReattachDestinationJob(AttachDestinationSettings attachSettings) {
        // The remaining constructor arguments are null. The getter overrides below read placement,
        // disks and archive settings from the repository by replication id instead.
        super(attachSettings, null, null, null);
    }

    @Override
    public DestinationReplicationState execute(
            JobExecution<DestinationReplicationState> jobExecution) {
        jobExecution.onProgress(0);

        // A missing recovery state becomes null, and isRecovered decides how that is handled.
        RecoveryInfo recoveryInfo =
                this.replicationRepo
                    .findRecoveryState(this.replicationId)
                    .orElse(null);
        if (isRecovered(recoveryInfo)) {
            return getDestinationReplicationState();
        } else {
            return attachInHbrServer(jobExecution);
        }
    }

    @Override
    protected ReplicationPlacement getReplicationPlacement() {
        return this.replicationRepo.getReplicationPlacement(this.replicationId);
    }

    @Override
    protected Collection<ReplicaDiskInfo> getReplicatedDisks() {
        return this.replicationRepo.getReplicatedDisks(this.replicationId);
    }

    @Override
    protected ArchiveSettings getArchiveSettings() {
        return this.replicationRepo.getArchiveSettings(this.replicationId);
    }

    /**
     * After a successful attach, the job just returns the current destination state.
     */
    @Override
    protected DestinationReplicationState postAttach(
            JobExecution<DestinationReplicationState> jobExecution) {
        return getDestinationReplicationState();
    }

    /**
     * Only calls fail(e); no detach or destroy is done here.
     */
    @Override
    public DestinationReplicationState detachDestroyAndFail(
            JobExecution<DestinationReplicationState> jobExecution,
            Exception e) {
        return fail(e);
    }

    /**
     * Like the override above, it only fails the job with e.
     */
    @Override
    public DestinationReplicationState destroyAndFail(
            JobExecution<DestinationReplicationState> jobExecution,
            Exception e) {
        return fail(e);
    }

    /**
     * Uses the replication id from the attach settings, the same id used by the repository
     * lookups.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(
                "reattachDestination",
                "replication",
                this.attachSettings.replicationId);
    }
}
