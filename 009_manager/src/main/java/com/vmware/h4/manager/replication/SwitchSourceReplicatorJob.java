/*
 * Moves a replication's source side from its current source replicator to the one named in the
 * settings, as a chain of steps under a lock on the replication. Each later step is handed to
 * nextStep as a continuation of the replicator task started by the step before: detach from the
 * old replicator, attach on the new one with the returned disk list, reconfigure the destination
 * replicator with the new replicator's lwdSettingsRepo entry, then record the new source locally.
 * The replication loaded in the detach step is kept in a field that every later step and failure
 * handler reads. A failed attach leads to an attempt to reattach to the old replicator, except for
 * a recovered replication the new replicator reports as not configured, where only the stored
 * record is moved.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicatorInMaintenanceModeException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureDestinationReplicatorSettings;
import com.vmware.h4.manager.replication.sync.SyncManager;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.replicator.api.DetachSourceResponse;
import com.vmware.h4.replicator.api.SourceDiskInfo;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.exceptions.ReplicationNotConfiguredException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job for moving replications from one source replicator to another.
 *
 */
public class SwitchSourceReplicatorJob extends BaseReplicationJob implements Job<ReplicationInfo>, JobListener<ReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(SwitchSourceReplicatorJob.class);
    protected final String replicationId;
    protected final SwitchReplicatorSettings settings;

    /**
     * Used only by reattach, which waits for its task in place instead of chaining through
     * nextStep.
     */
    protected TaskPoller taskPoller = new TaskPoller();
    /**
     * Set by detachFromOldReplicator and read by all later steps; until the repository update in
     * updateReplication it still names the old source replicator, which is what reattach relies
     * on.
     */
    protected ReplicationInfo replication;

    /**
     * Looked up by replicator id: the destination's entry goes into the attach settings, the new
     * source's entry into the destination reconfigure.
     */
    @Autowired
    protected LwdSettingsRepo lwdSettingsRepo;

    @Autowired
    protected SourceStateRepo sourceStateRepo;

    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    @Autowired
    protected SyncManager syncManager;

    public SwitchSourceReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public ReplicationInfo execute(JobExecution<ReplicationInfo> jobExecution) {
        // This first read allows an early exit without taking the lock; detachFromOldReplicator
        // reads the replication again once the lock is held.
        ReplicationInfo replication = getReplication(replicationId);
        log.debug("Switching source replicator for replication {} from {} to {}",
                  replicationId, replication.settings.sourceLocation.replicatorId, settings.newReplicatorId);

        jobExecution.onProgress(0);
        // For example, a replication whose source is already replicator A, switched to A, is
        // returned unchanged with no lock and no replicator calls.
        if (replication.settings.sourceLocation.replicatorId.equals(settings.newReplicatorId)) {
            return replication;
        }
        return lock(replication.id, jobExecution, (Void) -> detachFromOldReplicator(jobExecution));
    }

    protected ReplicationInfo detachFromOldReplicator(JobExecution<ReplicationInfo> jobExecution) {
        // Re-read inside the lock so the comparison and every later step see the state as it is
        // once this job owns the replication.
        replication = getReplication(replicationId);
        if (replication.settings.sourceLocation.replicatorId.equals(settings.newReplicatorId)) {
            //replication is already on this replicator, nothing left to do
            log.debug("The source replicator for replication {} is already {}", replicationId, settings.newReplicatorId);
            return replication;
        }
        // Both replicators are resolved before any remote call, so the maintenance-mode check
        // below fails the job before the replication is detached and would need reattaching.
        ReplicatorInfo oldReplicator = findReplicator(replication.settings.sourceLocation.replicatorId);
        ReplicatorInfo newReplicator = findReplicator(settings.newReplicatorId);
        if (newReplicator.isInMaintenanceMode) {
            log.error("The new source replicator {} has entered maintenance mode.", settings.newReplicatorId);
            throw new ReplicatorInMaintenanceModeException(settings.newReplicatorId.toString());
        }
        // Progress rises along the chain: 0, 5, 40, 45, 80, 90, 95.
        jobExecution.onProgress(5);
        ApiTask<DetachSourceResponse> task;
        // The client is closed once the detach task has been started; the task itself is followed
        // by nextStep through its id and the old replicator's id.
        try (ReplicatorClient client = replicatorConnector.acquire(oldReplicator)) {
            task = client.detachSourceReplication(owner(replication), replicationId);
        }
        log.debug("Detach source replication task: {}", task);
        // The detach response carries the configured disks that the attach step needs; no error
        // handler is given for this step.
        return nextStep(jobExecution, task, oldReplicator.id, 40,
                        (DetachSourceResponse result) -> attachToNewReplicator(jobExecution, oldReplicator, newReplicator,
                                                                               result));
    }

    protected ReplicationInfo attachToNewReplicator(JobExecution<ReplicationInfo> jobExecution, ReplicatorInfo oldReplicator,
                                                    ReplicatorInfo newReplicator, DetachSourceResponse detachResponse) {
        log.debug("Replication detached from old source replicator {}. Attaching to new source replicator {}",
                  oldReplicator.id.toString(), newReplicator.id.toString());
        // Attach settings are rebuilt from the stored replication, with the disk list taken from
        // the detach response (each disk given as its UUID with -1 and null in the other fields)
        // and the destination replicator's lwd settings.
        SourceSettings attachSettings = new SourceSettings(
                replication.settings.vcId,
                replication.settings.vmId,
                replication.id,
                replication.settings.rpo,
                replication.settings.dataConnectionType,
                replication.settings.quiesced,
                detachResponse.configuredDisks.stream().map((uuid) -> new SourceDiskInfo(-1, uuid, null))
                        .collect(Collectors.toList()),
                lwdSettingsRepo.get(replication.settings.destinationLocation.replicatorId),
                false);
        jobExecution.onProgress(45);
        ApiTask<SourceReplicationState> task;
        try (ReplicatorClient client = replicatorConnector.acquire(newReplicator)) {
            task = client.attachSourceReplication(owner(replication), attachSettings);
        } catch (Exception e) {
            log.error("Unable to talk to new source replicator. Trying to reattach replication to old source replicator.");
            reattach(jobExecution, attachSettings);
            throw e;
        }
        // Success goes on to reconfigure the destination; a failed attach task goes to
        // attachSourceFailed with the same settings so a reattach can reuse them.
        return nextStep(jobExecution, task, newReplicator.id, 80,
                        (SourceReplicationState result) ->
                                updateDestinationSettings(jobExecution, result, newReplicator.id),
                        (error) -> attachSourceFailed(attachSettings, jobExecution, error));
    }

    protected void attachSourceFailed(SourceSettings attachSettings, JobExecution<ReplicationInfo> jobExecution, Exception error) {

        DestinationStateInfo destState = replication.destinationState;
        // All four must hold: the new replicator reports the replication as not configured, and
        // the destination state records a completed recovery.
        if (error instanceof ReplicationNotConfiguredException && destState != null && destState.recoveryInfo != null
                && RecoveryState.COMPLETE.equals(destState.recoveryInfo.recoveryState)) {
            log.debug("Moving recovered source replication: {}", replicationId);
            try {
                // Only the stored source replicator changes; no reattach is tried. If reading the
                // replication back finds nothing, Optional.get throws and the job fails through
                // the catch below.
                replicationRepo.updateSourceReplicator(replicationId, currentOwner(), isAdmin(), settings.newReplicatorId);
                jobExecution.onComplete(replicationRepo.getReplication(replication.id).get());
            } catch (Exception e) {
                jobExecution.onFail(e);
            }
        } else {
            reattachAndFail(attachSettings, jobExecution, error);
        }
    }

    /**
     * The finally block makes the job fail with the original error even when the reattach attempt
     * throws.
     */
    protected void reattachAndFail(SourceSettings attachSettings, JobExecution<ReplicationInfo> jobExecution, Exception error) {
        log.error("Something went wrong. Trying to reattach replication to old source replicator.", error);
        try {
            reattach(jobExecution, attachSettings);
        } finally {
            jobExecution.onFail(error);
        }
    }

    /**
     * Uses the same settings that were sent to the new replicator; the old replicator comes from
     * the replication field, whose source location has not yet been changed.
     */
    protected void reattach(JobExecution<ReplicationInfo> jobExecution, SourceSettings attachSettings) {
        ReplicatorInfo oldReplicator = findReplicator(replication.settings.sourceLocation.replicatorId);
        try (ReplicatorClient client = replicatorConnector.acquire(oldReplicator)) {
            ApiTask<SourceReplicationState> task = client.attachSourceReplication(owner(replication), attachSettings);
            // Each poll callback calls jobExecution.touch(); the outcome is only logged, and a
            // task that neither succeeded nor failed logs nothing.
            ApiTask<SourceReplicationState> updated = taskPoller.waitForTask(
                    client.task, task.id, (_t) -> jobExecution.touch(), null, SourceReplicationState.class);
            if (updated.isSucceeded()) {
                log.debug("Reattached successfully");
            } else if (updated.isFailed()) {
                log.error("Unable to reattach replication. {}", updated.getError());
            }
        }
    }

    protected ReplicationInfo updateDestinationSettings(JobExecution<ReplicationInfo> jobExecution, SourceReplicationState sourceReplicationState,
                                                        UUID replicatorId) {

        // The new source state is stored under the new replicator's id before the destination is
        // contacted.
        sourceStateRepo.update(replicatorId, Collections.singletonList(sourceReplicationState));

        ReplicatorInfo destReplicator = findReplicator(replication.settings.destinationLocation.replicatorId);
        ApiTask<DestinationReplicationState> task;
        try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
            // Only the lwd settings argument carries a value, the new source replicator's entry;
            // the other arguments are -1 or null.
            task = client
                    .reconfigureDestinationReplication(replication.owner, replication.id,
                                                       new ReconfigureDestinationReplicatorSettings(
                                                               -1,
                                                               null,
                                                               null,
                                                               lwdSettingsRepo.get(settings.newReplicatorId),
                                                               null,
                                                               null));
        }
        return nextStep(jobExecution, task, destReplicator.id, 90,
                        (DestinationReplicationState result) -> updateReplication(jobExecution, result));
    }

    protected ReplicationInfo updateReplication(JobExecution<ReplicationInfo> jobExecution,
                                                DestinationReplicationState destinationReplicationState) {

        // The destination state reported by the reconfigure task is stored before the source
        // replicator is switched in the repository.
        destinationStateRepo.update(replication, destinationReplicationState);

        jobExecution.onProgress(95);
        // The updated replication returned here becomes the job's result.
        ReplicationInfo updated = replicationRepo.updateSourceReplicator(replication.id, currentOwner(), isAdmin(), settings.newReplicatorId);
        // The sync manager keeps the old source replicator in its state: later syncs start from a new one.
        syncManager.cancelOutstandingSyncs(replication.id);
        return updated;
    }

    @Override
    public void onCompleted(Task<ReplicationInfo> completedTask) {
        // Releases the lock taken in execute once the job's task completes.
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("switchSourceReplicator", "replication", replicationId);
    }
}
