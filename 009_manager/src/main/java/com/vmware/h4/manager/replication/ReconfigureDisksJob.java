/*
 * Changes which disks of a replicated VM are excluded and how its disks are placed, first on the
 * destination replicator and then on the source, while the replication lock is held. execute takes
 * the lock. onLock then reads the source VM, validates the request and asks the destination to
 * reconfigure. nextStep chains each replicator task so that its result feeds the next method: the
 * destination's disks go to the source replicator, and then the repository records the exclusions.
 * The excludedDisks field is set in onLock and read in sourceCompleted, so those steps must run in
 * that order.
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
import com.vmware.h4.manager.api.replication.reconfigure.DiskDestinationSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSourceSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class is both the job and its own listener, so onCompleted can release the lock taken in
 * execute and onSuccess can act on the final result.
 */
public class ReconfigureDisksJob extends BaseReplicationJob
        implements Job<List<ReplicatedDiskInfo>>, JobListener<List<ReplicatedDiskInfo>> {

    private static final Logger log = LoggerFactory.getLogger(ReconfigureDisksJob.class);

    @Autowired
    protected JobFactory jobFactory;

    private final ReplicationInfo replication;
    private final DiskSettings settings;
    /**
     * Not final because it is filled in onLock from the requested keys matched against the freshly
     * read source VM; it stays null until then.
     */
    private Set<UUID> excludedDisks;
    /**
     * When true, onSuccess pauses the replication after a successful reconfigure, unless the
     * replication is already paused.
     */
    private final boolean shouldPause;

    public ReconfigureDisksJob(final ReplicationInfo replication,
                               final DiskSettings diskSettings,
                               final boolean shouldPause) {

        this.replication = replication;
        this.settings = diskSettings;
        this.shouldPause = shouldPause;
    }

    @Override
    public List<ReplicatedDiskInfo> execute(final JobExecution<List<ReplicatedDiskInfo>> jobExecution) {
        log.debug("Executing reconfigure disks job - {}", settings);
        jobExecution.onProgress(0);
        // The argument passed to the lock callback is ignored; all work from here on runs inside
        // onLock.
        return lock(replication.id, jobExecution,
                        __ -> onLock(jobExecution));
    }

    protected List<ReplicatedDiskInfo> onLock(final JobExecution<List<ReplicatedDiskInfo>> jobExecution){

        // Both replicators are resolved from the stored replication settings, not from the
        // request.
        final ReplicatorInfo source = findReplicator(replication.settings.sourceLocation.replicatorId);
        final ReplicatorInfo destination = findReplicator(replication.settings.destinationLocation.replicatorId);
        final VmInfo sourceVm;

        // The VM is read from the source replicator at run time, so validation checks the current
        // disks rather than the stored ones; the try-with-resources closes the client once the
        // read is done.
        try (ReplicatorClient remote = replicatorConnector.acquire(source)) {
            sourceVm = remote.getVm(currentOwner(), replication.settings.vcId, replication.settings.vmId);
        }

        log.debug("Discovered source vm - {}", sourceVm);

        // Both checks run before any replicator call, so a rejected request leaves neither side
        // changed.
        validateExcludedDisks(sourceVm, settings.excludedDiskKeys);
        validateDiskPlacement(sourceVm, settings.excludedDiskKeys, settings.disks);

        excludedDisks = getExcludedDisks(sourceVm, settings.excludedDiskKeys);

        jobExecution.onProgress(10);

        ApiTask<SetupDestinationResponse> task;
        // The destination goes first because the source settings are built from the disks the
        // destination returns.
        try (ReplicatorClient remote = replicatorConnector.acquire(destination)) {
            // update the destination setup with the new disks
            task = remote.reconfigureDestinationReplicationDisks(
                            currentOwner(),
                            replication.id,
                            new DiskDestinationSettings(
                                    sourceVm.disks,
                                    new ArrayList<>(excludedDisks),
                                    replication.settings.targetDiskType,
                                    settings.disks,
                                    settings.validateSeedUuids));
        }

        log.debug("Reconfigure destination disks task: {}", task);

        // The task is tracked on the destination replicator with progress 50, and its
        // SetupDestinationResponse is passed on to destinationReconfigureCompleted.
        return nextStep(jobExecution, task, destination.id, 50,
                result -> destinationReconfigureCompleted(jobExecution, source, result));
    }

    protected List<ReplicatedDiskInfo> destinationReconfigureCompleted(final JobExecution<List<ReplicatedDiskInfo>> jobExecution,
                                                                       final ReplicatorInfo sourceReplicator,
                                                                       final SetupDestinationResponse destinationResponse) {
        log.debug("Destination disk reconfiguration for group {} was successful: {}",
                replication.id, destinationResponse);
        jobExecution.onProgress(50);

        ApiTask<Void> task;
        try (ReplicatorClient remote = replicatorConnector.acquire(sourceReplicator)) {
            // The source receives exactly the disk list that the destination produced, which keeps
            // the two sides consistent.
            task = remote.reconfigureSourceReplicationDisks(
                            currentOwner(),
                            replication.id,
                            new DiskSourceSettings(destinationResponse.disks));
        }

        log.debug("Reconfigure source disks task: {}", task);

        // The Void result of the source task is ignored; only completion matters before the
        // repository is updated.
        return nextStep(jobExecution, task, sourceReplicator.id, 90,
                result -> sourceCompleted(jobExecution));
    }

    protected List<ReplicatedDiskInfo> sourceCompleted(final JobExecution<List<ReplicatedDiskInfo>> jobExecution) {
        jobExecution.onProgress(95);

        // Both the resolved disk UUIDs and the raw requested keys are stored, and the job returns
        // the disk list of the updated replication.
        ReplicationInfo updated = replicationRepo.updateExcludedDisks(
                replication.id, currentOwner(), isAdmin(), excludedDisks, settings.excludedDiskKeys);
        log.debug("Reconfigure disks completed successfully: {}", updated);
        return replicationService.getReplicatedDisks(updated);
    }

    @Override
    public void onCompleted(final Task<List<ReplicatedDiskInfo>> completedTask) {
        releaseLock();
    }

    @Override
    public void onSuccess(List<ReplicatedDiskInfo> result) {
        // getReplication re-reads the current state, so a replication that is already paused is
        // not paused a second time.
        if (shouldPause && !getReplication(replication.id).isPaused) {
            jobFactory.pauseReplicationJob(replication);
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reconfigureDisks", "replication", replication.id);
    }
}
