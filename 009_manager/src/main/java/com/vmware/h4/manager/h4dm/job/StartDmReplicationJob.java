/*
 * Starts a DM replication by checking it is not already enabled, picking source and destination
 * replicators, and then, under a lock on a newly generated replication ID, persisting the record
 * and configuring both replicators. Each remote step submits an ApiTask and hands it to nextStep
 * with a progress value and a continuation. The chain runs source setup, then destination setup,
 * then finishSetup, which may schedule an immediate sync. All steps share the one replicationId
 * created with the job: the lock, the persisted record, the replicator settings, the workflow info
 * and onFail's stop call all use it.
 */
package com.vmware.h4.manager.h4dm.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicatorInMaintenanceModeException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.exceptions.ReplicationAlreadyEnabledException;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartDmReplicationJob extends BaseDmReplicationJob<DmReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(StartDmReplicationJob.class);

    public static final String H4DM_PREFIX = "H4DM-";

    /**
     * Generated once per job instance as the prefix followed by a random UUID. Every later step
     * must reuse this field rather than create a new ID, or the lock, the record and the
     * replicator setups would no longer match.
     */
    protected final String replicationId = H4DM_PREFIX + UUID.randomUUID();
    /**
     * Passed unchanged to both the source and the destination setup calls.
     */
    protected final Optional<String> onPremAuth;
    protected final StartDmReplicationSettings settings;

    public StartDmReplicationJob(Optional<String> onPremAuth, StartDmReplicationSettings settings) {
        this.onPremAuth = onPremAuth;
        this.settings = settings;
    }

    /**
     * Run start of replication job
     * 1. Fail if provided replication is already enabled.
     * 2. Find replicators for Source and Target
     * 3. Lock the entire replication
     * 4. Start Setup procedure on Source side
     * 5. On success start Setup on Destination side
     * 6. Start syncing right after Replication is ready (immediate sync is skipped if a future sync time is requested)
     */
    @Override
    public DmReplicationInfo execute(JobExecution<DmReplicationInfo> jobExecution) {
        log.debug("Executing start DM replication job - {}", settings);

        // Runs before any replicator lookup or lock, so a duplicate request fails without
        // persisting anything.
        if (replicationService.isReplicationEnabled(settings)) {
            throw new ReplicationAlreadyEnabledException();
        }

        // Progress rises through 5, 15, 20, 50 and 90 across the steps.
        jobExecution.onProgress(5);

        // Resolve source and destination replicators
        ReplicatorInfo source = resolveLocation(true, settings.sourceLocation);
        ReplicatorInfo destination = resolveLocation(false, settings.destinationLocation);

        jobExecution.onProgress(15);

        // The lock is keyed by the new replicationId; the lambda ignores its argument and passes
        // the outer jobExecution on.
        return lock(replicationId, jobExecution, anonymous -> onLocked(jobExecution, source, destination));
    }

    protected DmReplicationInfo onLocked(JobExecution<DmReplicationInfo> jobExecution,
            ReplicatorInfo sourceReplicator, ReplicatorInfo destinationReplicator) {
        long now = Instant.now().toEpochMilli();
        // Compares epoch milliseconds, and a time equal to now counts as delayed. For example,
        // with now = 1000, an initialSyncTime of 1500 gives a delayed sync, while 500 gives an
        // immediate one.
        boolean isSyncDelayed = settings.initialSyncTime >= now;
        if (isSyncDelayed) {
            log.info(
                    "Skipping immediate sync (now = {}) - delayed one is requested ({}).",
                    now, settings.initialSyncTime);
        } else {
            log.info("An immediate sync will be scheduled after the start completion, "
                            + "because initial sync time ({}) was not provided or it's in the past (now = {})",
                    settings.initialSyncTime, now);
        }

        // The record is written before any replicator is contacted, so the later steps can update
        // its state, disks and recovery info.
        DmReplicationInfo replicationInfo = persistReplication(sourceReplicator, destinationReplicator, isSyncDelayed);
        log.debug("Persisted replication {}", replicationId);

        jobExecution.onProgress(20);

        return setupSource(jobExecution, replicationInfo, isSyncDelayed);
    }

    protected DmReplicationInfo setupSource(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo, boolean isSyncDelayed) {
        log.debug("Configuring source for replication {} ..", replicationId);
        // The requested excluded disk keys go to the source replicator along with the VM identity.
        SourceDmReplicationSettings sourceSettings =
                new SourceDmReplicationSettings(
                        replicationId, settings.vcId, settings.vmId, settings.excludedDiskKeys);

        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        ApiTask<VmInfo> srcTask;

        // The client is closed by try-with-resources as soon as the task is submitted; following
        // the task is left to nextStep.
        try (ReplicatorClient src = replicatorConnector.acquire(srcReplicatorId)) {
            srcTask = src.setupDmReplicationSource(currentOwner(), onPremAuth, sourceSettings);
        }

        return nextStep(
                jobExecution, srcTask, srcReplicatorId, 50,
                result -> {
                    log.debug("Source successfully configured for replication {}", replicationId);
                    // The state becomes idle only after the source reports success.
                    stateRepo.updateReplicationState(replicationId, SourceReplicationState.State.idle, null, null);
                    // Stores the result of getExcludedDisks applied to the disks the source
                    // reported and the keys the user requested.
                    updateExcludedDisks(result.disks);
                    // The VM name reported by the source is used to configure the destination.
                    return setupDestination(jobExecution, replicationInfo, result.name, isSyncDelayed);
                });
    }

    protected DmReplicationInfo setupDestination(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo, String vmName, boolean isSyncDelayed) {
        log.debug("Configuring destination for replication {} ..", replicationId);
        DestinationDmReplicationSettings destinationSettings =
                new DestinationDmReplicationSettings(
                        replicationId, vmName, settings.replicationPlacement, settings.shadowVmId);

        UUID dstReplicatorId = replicationInfo.destinationLocation.replicatorId;
        ApiTask<DestinationDmReplicationInfo> dstTask;

        try (ReplicatorClient dest = replicatorConnector.acquire(dstReplicatorId)) {
            dstTask = dest.setupDmReplicationDestination(currentOwner(), onPremAuth, destinationSettings);
        }

        return nextStep(
                jobExecution, dstTask, dstReplicatorId, 90,
                result -> {
                    log.debug("Destination successfully configured for replication {}", replicationId);
                    // The recovery info is marked as a migration before it is saved.
                    stateRepo.updateRecoveryInfo(replicationId, result.recoveryInfo.withIsMigration(true));
                    return finishSetup(isSyncDelayed, result);
                } );
    }

    protected DmReplicationInfo finishSetup(boolean isSyncDelayed, DestinationDmReplicationInfo dstReplicationInfo) {
        if (!isSyncDelayed) {
            // The sync is started as a separate task; only its ID is used here.
            ApiTask<DmReplicationInfo> syncJob = jobFactory.syncJob(replicationId, new DmSyncSettings(true));
            log.info("Scheduled an immediate sync ({})", syncJob.id);
        } else {
            log.info("Skipping immediate sync - delayed one is requested ({}).",
                    settings.initialSyncTime);
        }

        // Re-reads the persisted info and overlays the placement that the destination replicator
        // returned.
        return getReplicationInfo(replicationId).withReplicationPlacement(dstReplicationInfo.replicationPlacement);
    }

    /**
     * Handles three cases: an explicit replicator ID is validated, a site alone picks the
     * least-used DM replicator there, and neither throws BadUserInput.
     */
    protected ReplicatorInfo resolveLocation(boolean source, ReplicationLocation location) {
        if (location.replicatorId != null) {
            // user selected the replicator
            ReplicatorInfo replicator = findReplicator(location.replicatorId);

            // A site mismatch and a blank API URL both raise the same not-found error for the
            // given ID. The maintenance-mode check is reached only when both of those pass.
            if (location.site != null && !replicator.site.equals(location.site)) {
                throw new ReplicatorNotFoundException(location.replicatorId.toString());
            } else if (StringUtils.isBlank(replicator.apiUrl)) {
                throw new ReplicatorNotFoundException(location.replicatorId.toString());
            } else if (replicator.isInMaintenanceMode) {
                throw new ReplicatorInMaintenanceModeException(replicator.id.toString());
            }

            return replicator;
        } else if (location.site != null) {
            // pick a replicator on that site

            ReplicatorInfo replicator = source
                    ? replicatorRepo.getLeastUsedSourceDmReplicator(currentOwner(), location.site, isAdmin())
                    : replicatorRepo.getLeastUsedDestinationDmReplicator(currentOwner(), location.site, isAdmin());

            log.debug("Using {} replicator {}", source ? "source" : "destination", replicator);
            return replicator;
        } else {
            // The error names the missing field for the side being resolved.
            throw new BadUserInput(source ? "sourceLocation.site" : "destinationLocation.site", "null");
        }
    }

    /**
     * isSyncPostponed carries the same value as isSyncDelayed from onLocked.
     */
    protected DmReplicationInfo persistReplication(ReplicatorInfo sourceReplicator,
            ReplicatorInfo destinationReplicator, boolean isSyncPostponed) {

        return replicationRepo.add(
                replicationId, currentOwner(), sourceReplicator.id, destinationReplicator.id, settings, isSyncPostponed);
    }

    protected void updateExcludedDisks(List<DiskInfo> sourceVmDisks) {
        replicationRepo.updateExcludedDisks(replicationId, getExcludedDisks(sourceVmDisks, settings.excludedDiskKeys));
    }

    /**
     * Hands the generated replicationId to jobFactory.stopJob whatever the exception or failing
     * step.
     */
    public void onFail(Exception e) {
        jobFactory.stopJob(replicationId);
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("start", "dmReplication", replicationId);
    }
}
