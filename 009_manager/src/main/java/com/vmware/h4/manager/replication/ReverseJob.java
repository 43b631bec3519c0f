/*
 * Reverses a replication whose recovery is complete: the recovered VM becomes the source of a new
 * replication back to the original site. execute checks the recovery state and then, under the
 * replication lock, takes three steps in order. It powers off the original source VM, asks the
 * original source site to start the reversed replication with the original VM as seed, and stops
 * the original replication without removing its disks. Each step hands its result to the next
 * through nextStep, peerStep or childJob. If stopping the original fails, the job still completes
 * with the new replication and adds a warning.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.IllegalStateException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.peer.services.replication.RemoteReplicationProviderService;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.exceptions.FailedToDisableOriginalReplication;
import com.vmware.h4.replicator.api.exceptions.ReverseSeedVmNotFound;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReverseJob extends BaseReplicationJob implements Job<ReplicationInfo>, JobListener<ReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(ReverseJob.class);

    protected final ReplicationInfo replicationInfo;

    @Autowired
    protected JobFactory jobFactory;

    public ReverseJob(final ReplicationInfo replicationInfo){
        this.replicationInfo = replicationInfo;
    }

    @Override
    public ReplicationInfo execute(final JobExecution<ReplicationInfo> jobExecution) {
        jobExecution.onProgress(0);
        log.debug("Reversing replication {}", replicationInfo.id);
        // Validation happens before the lock is taken, so an unrecovered replication is rejected
        // without locking.
        validateReversible();
        return lock(replicationInfo.id, jobExecution, unused -> powerOffOriginalVm(jobExecution));
    }

    protected void validateReversible() {
        log.debug("Validating the replication can be reversed");

        if (replicationInfo.destinationState == null) {
            throw new IllegalStateException("destinationState", "null");
        }

        final RecoveryState recoveryState = replicationInfo.destinationState.recoveryInfo.recoveryState;

        // Only a COMPLETE recovery passes; for example, IN_PROGRESS fails with that state's name.
        if (recoveryState != RecoveryState.COMPLETE) {
            throw new IllegalStateException("recoveryState", recoveryState.name());
        }
    }

    /**
     * The original VM is powered off first, so that it does not keep running while it is used as
     * the seed of the reversed replication.
     */
    protected ReplicationInfo powerOffOriginalVm(final JobExecution<ReplicationInfo> jobExecution) {
        log.debug("Powering off source VM ({}) for replication {}", replicationInfo.settings.vmId, replicationInfo.id);

        final ReplicatorInfo source = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);

        try (final ReplicatorClient replicator = replicatorConnector.acquire(source)) {
            ApiTask<Void> task = replicator.inventoryVmPowerOff(replicationInfo.settings.vcId, replicationInfo.settings.vmId, false);

            // A missing VM is reported as ReverseSeedVmNotFound, because the original VM is the
            // seed of the new replication; any other error fails the job unchanged.
            return nextStep(jobExecution, task, source.id, 15,
                    result -> configureReverse(jobExecution),
                    e -> {
                        if (e instanceof VirtualMachineNotFoundException) {
                            jobExecution.onFail(new ReverseSeedVmNotFound(replicationInfo.settings.vmId));
                        } else {
                            jobExecution.onFail(e);
                        }
                    });
        }
    }

    protected ReplicationInfo configureReverse(final JobExecution<ReplicationInfo> jobExecution){
        // The roles are swapped: the recovered VM on the old destination becomes the new source
        // VM, and the original VM becomes the seed. The sites are swapped and the replicator ids
        // are left null. The disk list is empty, the initial sync time is 0, and isReversed is
        // flipped.
        final StartReplicationSettings reversedSettings =
                new StartReplicationSettings(
                        replicationInfo.destinationState.recoveryInfo.vcId, // Swapped source vc
                        replicationInfo.destinationState.recoveryInfo.vmId, // Swapped source vm
                        replicationInfo.settings.description, // Keep description
                        replicationInfo.settings.externalKey, // preserving external key
                        Collections.emptyList(), // disks
                        replicationInfo.settings.rpo, // Keep rpo
                        replicationInfo.settings.dataConnectionType, // Keep lwdType
                        replicationInfo.settings.quiesced,
                        new ReplicationLocation(replicationInfo.settings.destinationLocation.site, null), // old destination is now new source
                        new ReplicationLocation(replicationInfo.settings.sourceLocation.site, null), // old source is now new destination
                        null,
                        replicationInfo.settings.retentionPolicy,
                        replicationInfo.settings.autopinInstances,
                        replicationInfo.settings.targetDiskType,
                        null,
                        false,
                        0L,
                        replicationInfo.settings.isMigration,
                        new SeedVm(replicationInfo.settings.vcId, replicationInfo.settings.vmId),
                        !replicationInfo.settings.isReversed, // if original is not reversed, the new one is
                        null);
        log.debug("Configuring new replication: {}", reversedSettings);

        // The request goes to the new destination site, which is the original source site, and
        // that peer starts the reversed replication.
        final String peerSite = reversedSettings.destinationLocation.site;
        final H4ApiTask<ReplicationInfo> reverseTask =
                new RemoteReplicationProviderService(peerConnector, peerSite).startReplication(reversedSettings);

        // The peer task's result, the new ReplicationInfo, is passed along so that the job can
        // return it after the original is stopped.
        return peerStep(jobExecution, peerSite, reverseTask, 90, result -> stopOriginalReplication(jobExecution, result));
    }

    protected ReplicationInfo stopOriginalReplication(final JobExecution<ReplicationInfo> jobExecution, final ReplicationInfo reversed){
        log.debug("Stopping original replication: {}", replicationInfo.id);
        // REMOVE_NONE keeps the original replication's disks when it is stopped.
        final StopReplicationJob stopJob = jobFactory.mkStopReplicationJob(replicationInfo,
                new StopSettings(DiskCleanup.REMOVE_NONE),
                false,
                false);

        // The stop runs as a child job between progress 90 and 99. On failure, the handler
        // completes the job with the reversed replication and then adds a warning instead of
        // failing.
        return childJob(stopJob, jobExecution, 90, 99, e -> {
                    log.warn("Could not stop original replication: " + replicationInfo.id, e);
                    // Finish reverse
                    jobExecution.onComplete(reversed);
                    jobExecution.onWarning(new FailedToDisableOriginalReplication(replicationInfo.id), e);
                },
                stopReplicationResult -> {
            // On success the job returns the reversed replication, not the stop job's result.
            return reversed;
        });
    }

    @Override
    public void onCompleted(final Task<ReplicationInfo> completedTask) {
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reverse", "replication", replicationInfo.id);
    }
}
