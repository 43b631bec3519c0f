/*
 * Reverses a VM replication whose recovery has completed. The recovered vCenter VM becomes the new
 * source, and the original vCloud VM at the old source site becomes the new destination.
 * powerOffSourceVm undeploys the original VM and then moves on to startReversedReplication,
 * whether or not the undeploy succeeded. startReversedReplication builds its settings with
 * reverseSettings and forks a VmReplicationJob; on success it hands that job's first result to
 * stopOldReplication, and on failure it calls failExecution. mkStopJob supplies the job that stops
 * the old vCenter replication.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVcloudVmException;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.job.UndeployVmJob;
import com.vmware.h4.cloud.service.DestinationCloudResolver;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.exceptions.common.VmReplicationNotRecoveredException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.exceptions.IllegalStateException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reverses a VM replication whose destination is a vCenter VM
 */
public class VcDestinationReverseJob extends VmReverseJob {
    private static final Logger log = LoggerFactory.getLogger(VcDestinationReverseJob.class);
    /**
     * Optional on-prem authentication, passed on to the new (reverse) replication job.
     */
    protected final Optional<String> onPremAuth;

    @Autowired
    protected DestinationCloudResolver destinationCloudResolver;

    public VcDestinationReverseJob(String oldReplicationId, Optional<String> onPremAuth) {
        super(oldReplicationId);
        this.onPremAuth = onPremAuth;
    }

    @Override
    protected void validateReversible(VmReplication oldVmReplication) {
        log.debug("Validating the replication can be reversed");
        // Only a replication whose recovery state is COMPLETE can be reversed; any other state
        // raises VmReplicationNotRecoveredException carrying the replication id.
        if (oldVmReplication.recoveryState != RecoveryState.COMPLETE) {
            throw new VmReplicationNotRecoveredException(oldVmReplication.id);
        }
    }

    /**
     * Undeploys the old source VM. If undeploy fails, a warning is recorded and the reverse continues.
     */
    @Override
    protected SingleVmReplicationInfo powerOffSourceVm(JobExecution<SingleVmReplicationInfo> jobExecution, OldReplicationInfo oldReplication) {
        VmReplication vmReplication = oldReplication.vmReplication;
        log.debug("Undeploying original source VM {}, which will be used as seed", vmReplication.vmId);
        // The warning exception is built before forking so that the failure callback can record it
        // next to the child job's own error.
        FailedToPowerOffVcloudVmException error = new FailedToPowerOffVcloudVmException(vmReplication.vmName, vmReplication.sourceInfo.site, vmReplication.vmId);
        // Undeploys the original VM from its vApp at the old source; that VM is then used as the
        // seed of the reverse replication.
        UndeployVmJob undeployVmJob = jobFactory.mkUndeployVmJob(vmReplication.sourceInfo.vappId, vmReplication.vmId, true);
        return fork(jobExecution, 1.0, 1.0, undeployVmJob, (parentExecution, succeededTasks, failedTasks) -> {
            // On undeploy failure the first failed task's error is recorded only as a warning, and
            // jobEngine.resume continues this execution with startReversedReplication, so a failed
            // undeploy does not stop the reverse.
            jobExecution.onWarning(error, failedTasks.get(0).getError());
            jobEngine.resume(jobExecution, u -> startReversedReplication(jobExecution, oldReplication));
        }, voids -> startReversedReplication(jobExecution, oldReplication));
    }

    /**
     * Reverses the old VM replication and then stops the old one.
     */
    @Override
    protected SingleVmReplicationInfo startReversedReplication(JobExecution<SingleVmReplicationInfo> jobExecution, OldReplicationInfo oldReplication) {
        log.debug("Starting the new (reverse) VM replication");
        CloudReplicationSettings reverseSettings = reverseSettings(oldReplication);
        // The second argument negates the old replication's isReversed: a replication that was not
        // reversed yields true, and a reversed one yields false.
        VmReplicationJob startJob = jobFactory.mkVmReplicationJob(reverseSettings, !oldReplication.vmReplication.isReversed, onPremAuth);
        return fork(jobExecution, 35.0, 80.0, startJob,
                (parentExecution, succeededTasks, failedTasks) -> failExecution(jobExecution, failedTasks.get(0).getError(), oldReplication),
                results -> stopOldReplication(jobExecution, results.get(0))
        );
    }

    /**
     * Builds the appropriate cloud replication settings object
     */
    @Override
    protected CloudReplicationSettings reverseSettings(OldReplicationInfo oldReplication) {
        // Recovery details come from the manager's destination state, which must exist, must carry
        // recoveryInfo and must report COMPLETE. Each missing piece raises IllegalStateException
        // naming the field, and a wrong state also carries its value.
        DestinationStateInfo destinationState = oldReplication.managerReplication.destinationState;
        if (destinationState == null) {
            throw new IllegalStateException("destinationState", null);
        }
        // destinationState is cast through Object to DestinationReplicationState to reach
        // recoveryInfo.
        if (((DestinationReplicationState) (Object) destinationState).recoveryInfo == null) {
            throw new IllegalStateException("recoveryInfo", null);
        }
        if (((DestinationReplicationState) (Object) destinationState).recoveryInfo.recoveryState != RecoveryState.COMPLETE) {
            throw new IllegalStateException("recoveryState", ((DestinationReplicationState) (Object) destinationState).recoveryInfo.recoveryState.toString());
        }
        // A replication without an SLA profile passes a null profile id.
        String slaProfileId = oldReplication.vmReplication.slaProfile != null
                ? oldReplication.vmReplication.slaProfile.id
                : null;
        // Source and destination swap roles. The source is the recovered VM (recoveryInfo's vcId
        // and vmId) at the old destination site, named after the old vApp descriptor and keeping
        // its startupInfo. The destination is the old source site and vdc, targeting the original
        // VM id. The remaining settings are copied from the manager replication.
        return new CloudReplicationSettings(
                new ReplicationSource.VcSourceVm(
                        oldReplication.vappReplication.destination.site,
                        ((DestinationReplicationState) (Object) destinationState).recoveryInfo.vcId,
                        ((DestinationReplicationState) (Object) destinationState).recoveryInfo.vmId,
                        null,
                        oldReplication.vappReplication.descriptor.name,
                        oldReplication.vmReplication.startupInfo
                ),
                new ReplicationDestination.VcloudVmDestination(
                        oldReplication.vappReplication.source.site,
                        oldReplication.vappReplication.source.vdcId,
                        null,
                        null,
                        null,
                        oldReplication.vmReplication.vmId
                ),
                oldReplication.managerReplication.settings.description,
                oldReplication.managerReplication.settings.rpo,
                oldReplication.managerReplication.settings.dataConnectionType,
                oldReplication.managerReplication.settings.quiesced,
                oldReplication.managerReplication.settings.retentionPolicy,
                oldReplication.managerReplication.settings.targetDiskType, 0L,
                oldReplication.vappReplication.isMigration,
                slaProfileId,
                null
        );
    }

    @Override
    protected Job<Void> mkStopJob() {
        return jobFactory.mkStopVcReplicationJob(oldReplicationId, false, false);
    }
}
