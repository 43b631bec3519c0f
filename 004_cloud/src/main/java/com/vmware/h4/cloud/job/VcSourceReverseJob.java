/*
 * Reverses a VM replication whose source was a vCenter VM, once it has been recovered in vCloud:
 * the recovered vCloud VM becomes the new source and the original vCenter VM the destination seed.
 * powerOffSourceVm asks the manager to power off that original VM and, once the task completes,
 * calls startReversedReplication, which forks a SourceVmDetailsJob for the recovered VM. When that
 * succeeds, startH4Replication forks a VcReplicationJob built from replicationSettings and passes
 * the sanitized result to stopOldReplication. A failure of the power-off or of the details job
 * goes to failExecution.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.job.vc.VcReplicationJob;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.job.SourceVmDetailsJob;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.exceptions.IllegalStateException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverses a VM replication whose source is a vCenter VM
 */
public class VcSourceReverseJob extends VmReverseJob {
    private static final Logger log = LoggerFactory.getLogger(VcSourceReverseJob.class);

    /**
     * Each job instance gets its own random id with a C4- prefix, fixed when the object is
     * constructed.
     */
    protected final String newReplicationId = "C4-" + UUID.randomUUID().toString();

    /**
     * Optional on-prem authentication, passed on to the new (reverse) replication job.
     */
    protected final Optional<String> onPremAuth;

    public VcSourceReverseJob(String oldReplicationId, Optional<String> onPremAuth) {
        super(oldReplicationId);
        this.onPremAuth = onPremAuth;
    }

    @Override
    protected SingleVmReplicationInfo powerOffSourceVm(JobExecution<SingleVmReplicationInfo> jobExecution, OldReplicationInfo oldReplication) {
        log.debug("Powering off original source VM");
        ApiTask<Void> powerOffTask = null;
        // try-with-resources closes the admin client right after the power-off request is issued;
        // the returned task is then followed through nextStep without the client.
        try (ManagerClient manager = managerConnector.acquireAdmin()) {
            // Powers off the VM that the manager settings identify (vcId, vmId) at the old source
            // site; replicationSettings later names this same VM as the seed.
            powerOffTask = manager.powerOffVm(
                    oldReplication.vmReplication.sourceInfo.site,
                    oldReplication.managerReplication.settings.vcId,
                    oldReplication.managerReplication.settings.vmId
            );
        }
        // Completion leads to startReversedReplication; an error fails the whole reverse before
        // anything new is started.
        return nextStep(jobExecution, powerOffTask, 10,
                completed -> startReversedReplication(jobExecution, oldReplication),
                e -> failExecution(jobExecution, e, oldReplication)
        );
    }

    @Override
    protected SingleVmReplicationInfo startReversedReplication(JobExecution<SingleVmReplicationInfo> jobExecution, OldReplicationInfo oldReplication) {
        // Looks up the recovered VM; the reverse replication starts only if this lookup succeeds,
        // otherwise failExecution runs with the lookup's error.
        SourceVmDetailsJob sourceVmDetailsJob = jobFactory.mkSourceVmDetailsJob(oldReplication.vmReplication.recoveredVmId);
        return fork(jobExecution, 10, 20, sourceVmDetailsJob,
                (parentExecution, succeededTasks, failedTasks) -> failExecution(jobExecution, failedTasks.get(0).getError(), oldReplication),
                rl -> startH4Replication(jobExecution, oldReplication, rl.get(0)));
    }

    protected SingleVmReplicationInfo startH4Replication(JobExecution<SingleVmReplicationInfo> jobExecution, OldReplicationInfo oldReplication, SourceVmDetails sourceVmDetails) {
        log.debug("Starting reverse replication in C4");
        // The flag negates the old replication's isReversed, so it alternates with each reversal.
        VcReplicationJob vcReplicationJob = jobFactory.mkVcReplicationJob(replicationSettings(oldReplication), !oldReplication.vmReplication.isReversed, onPremAuth);
        // Only a success callback is given here. The new replication's first result is sanitized
        // according to whether the current user is an admin before it reaches stopOldReplication.
        return fork(jobExecution, 20, 90, vcReplicationJob,
                results -> stopOldReplication(jobExecution, results.get(0).sanitized(securityHolder.isAdmin())));
    }

    protected CloudReplicationSettings replicationSettings(OldReplicationInfo oldReplication) {
        VmReplication vmReplication = oldReplication.vmReplication;
        ReplicationInfo managerReplication = oldReplication.managerReplication;
        // These checks run when startH4Replication builds its job, which is after the power-off
        // and the details lookup. A missing recoveredVmId, or a recovery state other than
        // COMPLETE, raises IllegalStateException naming the field.
        if (vmReplication.recoveredVmId == null) {
            throw new IllegalStateException("recoveredVmId", null);
        }
        if (vmReplication.recoveryState != RecoveryState.COMPLETE) {
            throw new IllegalStateException("recoveryState", vmReplication.recoveryState.toString());
        }
        // A replication without an SLA profile yields a null profile id.
        String slaProfileId = oldReplication.vmReplication.slaProfile != null
                ? oldReplication.vmReplication.slaProfile.id
                : null;
        // The recovered VM at the old destination site becomes the new source. The old source site
        // becomes the destination, seeded with the original vCenter VM, and the other settings are
        // copied from the manager replication.
        return new CloudReplicationSettings(
                new ReplicationSource.VcloudSourceVm(
                        vmReplication.destinationInfo.site,
                        vmReplication.recoveredVmId,
                        null
                ),
                new ReplicationDestination.VcVmDestination(
                        vmReplication.sourceInfo.site,
                        new SeedVm(managerReplication.settings.vcId, managerReplication.settings.vmId)
                ),
                managerReplication.settings.description,
                managerReplication.settings.rpo,
                managerReplication.settings.dataConnectionType,
                managerReplication.settings.quiesced,
                managerReplication.settings.retentionPolicy,
                managerReplication.settings.targetDiskType,
                0L,
                oldReplication.vappReplication.isMigration,
                slaProfileId,
                null
        );
    }
}
