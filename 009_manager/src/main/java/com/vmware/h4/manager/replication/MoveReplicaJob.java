/*
 * Moves a replication's replica files on the destination replicator to a new placement and returns
 * the replicated disks afterwards. The job refuses to run once recovery has started. Under a lock
 * on the replication it re-reads the replication and skips the move when the requested placement
 * matches the current one; otherwise it validates the disks and starts the move. The lock is
 * released while the wait task runs and taken again to finish the move and store the new
 * destination state. The steps chain through nextStep callbacks, and onCompleted releases the lock
 * when the job completes.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.StartMoveReplicaDestinationResponse;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoveReplicaJob extends BaseReplicationJob
        implements Job<List<ReplicatedDiskInfo>>, JobListener<List<ReplicatedDiskInfo>> {
    private static final Logger log = LoggerFactory.getLogger(MoveReplicaJob.class);
    /**
     * Replaced by a fresh read inside the lock, so later steps use the current replication rather
     * than the one the job was created with.
     */
    protected ReplicationInfo replication;
    protected ReplicationPlacement moveSettings;
    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    public MoveReplicaJob(ReplicationInfo replication, ReplicationPlacement moveSettings) {
        this.replication = replication;
        this.moveSettings = moveSettings;
    }

    @Override
    public List<ReplicatedDiskInfo> execute(JobExecution<List<ReplicatedDiskInfo>> jobExecution) {
        log.debug("Moving replica files for replication {}, with move settings {}", replication.id, moveSettings);
        // A move is allowed only while recovery has not started; a missing destination state or
        // recovery info is treated as not started.
        if (replication.destinationState != null &&
                replication.destinationState.recoveryInfo != null &&
                replication.destinationState.recoveryInfo.recoveryState != RecoveryState.NOT_STARTED) {
            throw new com.vmware.h4.manager.api.exceptions.IllegalStateException(
                    "recoveryState", replication.destinationState.recoveryInfo.recoveryState.name());
        }
        ReplicatorInfo destination = findReplicator(
                replication.settings.destinationLocation.replicatorId);
        jobExecution.onProgress(0);
        // The first phase, up to starting the move on the replicator, runs while holding the
        // replication lock.
        return lock(replication.id, jobExecution, unused -> startMoveReplicaFiles(jobExecution, destination));
    }

    protected List<ReplicatedDiskInfo> startMoveReplicaFiles(
            JobExecution<List<ReplicatedDiskInfo>> jobExecution, ReplicatorInfo destReplicator) {
        // Re-read under the lock so the placement comparison and validation work on current data.
        replication = replicationService.getReplicationInfo(replication.id);

        ReplicationPlacement placement = replicationService.getReplicationPlacement(replication.id);
        // Maps disk key to current placement; Collectors.toMap throws IllegalStateException if two
        // disks share a key.
        Map<Integer, DiskPlacement> keyToPlacement = placement.disks.stream().collect(Collectors.toMap(k -> k.diskKey, v -> v));
        // Disk placement counts as unchanged only when the disk list is non-null, has no null
        // entry, and every requested disk exists in the current placement with the same datastore,
        // storage profile and path. For example, if disk 2000 is currently on ds-A and ds-B is
        // requested, the filter keeps it and the result is false. Current disks left out of the
        // request do not affect the result.
        boolean retainDiskPlacement = moveSettings.disks != null && !moveSettings.disks.contains(null)
                && moveSettings.disks.stream().filter(p -> {
            DiskPlacement currentPlacement = keyToPlacement.get(p.diskKey);
            if (currentPlacement == null) {
                return true;
            }
            boolean retainPlacement = Objects.equals(currentPlacement.datastoreId, p.datastoreId) &&
                    Objects.equals(currentPlacement.storageProfileId, p.storageProfileId) &&
                    Objects.equals(currentPlacement.diskPath, p.diskPath);
            return !retainPlacement;
        }).collect(Collectors.toList()).isEmpty();
        // VM-level placement compares datastore, vCenter id, datastore folder and storage profile;
        // two nulls count as equal.
        boolean retainVmPlacement = Objects.equals(placement.datastoreId, moveSettings.datastoreId) &&
                Objects.equals(placement.vcId, moveSettings.vcId) &&
                Objects.equals(placement.datastoreFolder, moveSettings.datastoreFolder) &&
                Objects.equals(placement.storageProfileId, moveSettings.storageProfileId);
        // Nothing to move, so the current disks are returned without contacting the replicator;
        // validation is not run on this path.
        if (retainVmPlacement && retainDiskPlacement) {
            log.debug("Replication placement does not differ with move settings... skipping move replica files");
            jobExecution.onProgress(95);
            return replicationService.getReplicatedDisks(replication);
        }
        // Runs only when a move is actually needed.
        validateSettings();

        jobExecution.onProgress(5);
        ApiTask<StartMoveReplicaDestinationResponse> startMoveTask;
        try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
            startMoveTask = client.startMoveReplicaFiles(currentOwner(),
                    replication.id, moveSettings);
        }
        log.debug("Start move replica destination task: {}", startMoveTask);
        // A successful start response carries the replicator-side task id to wait on and the move
        // context needed by the finish step.
        return nextStep(jobExecution, startMoveTask, destReplicator.id, 25,
                given -> waitForMoveToComplete(jobExecution, destReplicator, given));
    }

    protected List<ReplicatedDiskInfo> waitForMoveToComplete(
            JobExecution<List<ReplicatedDiskInfo>> jobExecution,
            ReplicatorInfo destReplicator,
            StartMoveReplicaDestinationResponse startResponse) {
        log.debug("Start move replica destination job complete. " +
                "Releasing the lock");
        // The lock is released before the wait, so the replication is not held locked for the
        // whole time the files are being moved.
        releaseLock();
        jobExecution.onProgress(25);
        ApiTask<Void> waitTask;
        try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
            waitTask = client.waitMoveReplicaFiles(currentOwner(), replication.id,
                    startResponse.hbrTaskId);
        }
        // Once the wait task completes, the lock is taken again before the move is finished.
        return nextStep(jobExecution, waitTask, destReplicator.id, 75,
                given -> lock(replication.id, jobExecution,
                        unused -> finishMoveReplicaFiles(jobExecution, destReplicator, startResponse.moveContext)));
    }

    protected List<ReplicatedDiskInfo> finishMoveReplicaFiles(
            JobExecution<List<ReplicatedDiskInfo>> jobExecution, ReplicatorInfo destReplicator,
            ReplicaMoveContext moveContext) {
        log.debug("Wait move replica destination job complete. " +
                "Lock acquired. Finishing move");
        jobExecution.onProgress(75);
        ApiTask<DestinationReplicationState> finishMoveTask;
        try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
            finishMoveTask = client.finishMoveReplicaFiles(currentOwner(), replication.id,
                    moveContext);
        }
        return nextStep(jobExecution, finishMoveTask, destReplicator.id, 85,
                given -> updateDestinationState(jobExecution, given));
    }

    protected List<ReplicatedDiskInfo> updateDestinationState(
            JobExecution<List<ReplicatedDiskInfo>> jobExecution,
            DestinationReplicationState destinationState) {
        // Persists the destination state returned by the finish task, then finish reads the
        // replicated disks for the job's result.
        destinationStateRepo.update(replication, destinationState);
        return finish(jobExecution);
    }

    protected List<ReplicatedDiskInfo> finish(JobExecution<List<ReplicatedDiskInfo>> jobExecution) {
        jobExecution.onProgress(95);
        log.debug("Move replica files finished");
        return replicationService.getReplicatedDisks(replication);
    }

    protected void validateSettings() {
        // Null disk lists or null entries are rejected here, since the skip check above treats
        // them as a changed placement.
        if (moveSettings.disks == null || moveSettings.disks.contains(null)) {
            throw new BadUserInput("disks", "null");
        }
        // All requested disks the replication excludes are reported together. For example, with
        // excluded keys {2001} and requested disks 2000 and 2001, the job throws
        // BadUserInput("disks", "2001").
        Set<Integer> excludedSet = new HashSet<>(replication.settings.excludedDiskKeys);
        List<String> badDiskKeys = moveSettings.disks
                .stream()
                .filter(disk -> excludedSet.contains(disk.diskKey))
                .map(placement -> String.valueOf(placement.diskKey))
                .collect(Collectors.toList());
        if (!badDiskKeys.isEmpty()) {
            throw new BadUserInput("disks", String.join(",", badDiskKeys));
        }
    }

    @Override
    public void onCompleted(Task<List<ReplicatedDiskInfo>> completedTask) {
        // Releases the replication lock when the job completes, covering a lock still held from
        // the first or finish phase.
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Keyed by replication id, so the move shows up against that replication.
        return new WorkflowInfo(
                "moveReplicaFiles",
                "replication",
                replication.id);
    }
}
