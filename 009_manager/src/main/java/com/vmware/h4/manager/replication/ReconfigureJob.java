/*
 * Applies changed replication settings to the destination replicator, then to the source
 * replicator, and then stores them. execute checks the state and the input before taking the lock
 * and drops an initial sync time that cannot apply. Under the lock, onLock reconfigures the
 * destination, reconfigureSource records the destination state and reconfigures the source, and
 * updateSettings records the source state and the new settings. Every step after execute reads the
 * settings field, which execute may already have replaced. If the stored initial sync time is due,
 * updateSettings also starts the postponed replication job.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.IllegalStateException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.RetentionPolicyService;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Modifies the replication settings: description, RPO, data connection type, quiescing,
 * retention policy and initial sync time.
 */
public class ReconfigureJob extends BaseReplicationJob implements Job<ReplicationInfo>, JobListener<ReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(ReconfigureJob.class);

    private final ReplicationInfo replicationInfo;
    /**
     * Not final because execute may swap in a copy that has no initial sync time; every later step
     * reads this replaced value.
     */
    private ReconfigureSettings settings;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected SourceStateRepo sourceStateRepo;

    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected RetentionPolicyService retentionPolicyService;

    public ReconfigureJob(final ReplicationInfo replicationInfo, final ReconfigureSettings settings) {
        this.replicationInfo = replicationInfo;
        this.settings = settings;
    }

    @Override
    public ReplicationInfo execute(final JobExecution<ReplicationInfo> jobExecution) {
        log.debug("Executing reconfigure replication job {} - {}", replicationInfo.id, settings);
        jobExecution.onProgress(0);

        // These checks run before the lock is taken and before any replicator is contacted, so a
        // rejected request changes nothing.
        if (replicationInfo.destinationState == null) {
            throw new IllegalStateException("destinationState", "null");
        }

        // A null recoveryInfo gives a null recoveryState, which passes the next check.
        final RecoveryState recoveryState = replicationInfo.destinationState.recoveryInfo == null ?
                null : replicationInfo.destinationState.recoveryInfo.recoveryState;

        // For example, a replication whose recovery is IN_PROGRESS fails here with the state name
        // "IN_PROGRESS".
        if (recoveryState == RecoveryState.COMPLETE || recoveryState == RecoveryState.IN_PROGRESS) {
            throw new IllegalStateException("recoveryState", recoveryState.name());
        }

        // plain LWD connections are rejected unless the runtime config allows them
        if(LwdConnectionType.PLAIN.equals(settings.dataConnectionType)
                && !runtimeConfig.isPlainLwdAllowed()){
            throw new BadUserInput("dataConnectionType", settings.dataConnectionType.toString());
        }

        // the initial sync time only applies to paused replications that still have one pending
        if (settings.initialSyncTime != null && (!replicationInfo.isPaused || replicationInfo.settings.initialSyncTime <= 0)) {
            log.info("The replication {} is either resumed: {} or lacks initial sync time: {} (e.g. could have been synced and then paused)",
                    replicationInfo.id, !replicationInfo.isPaused, replicationInfo.settings.initialSyncTime <= 0);
            log.info("Ignoring the initial sync time change");
            // withInitialSyncTime returns a new settings object, and the field is replaced with
            // it. Because of this, updateSettings stores null and skips starting the postponed
            // job.
            settings = settings.withInitialSyncTime(null);
        }

        retentionPolicyService.validateRetentionRules(settings.retentionPolicy);

        // Replicator lookups also happen before locking, so a missing replicator fails the job
        // without taking the lock.
        final ReplicatorInfo sourceReplicator = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);
        final ReplicatorInfo destinationReplicator =
                findReplicator(replicationInfo.settings.destinationLocation.replicatorId);

        jobExecution.onProgress(10);

        return lock(replicationInfo.id,
                jobExecution,
                __ -> onLock(jobExecution, sourceReplicator, destinationReplicator));
    }

    public ReplicationInfo onLock(final JobExecution<ReplicationInfo> jobExecution,
                                  final ReplicatorInfo sourceReplicator,
                                  final ReplicatorInfo destinationReplicator){
        jobExecution.onProgress(11);

        // The DestinationReplicationState returned by this task is handed to reconfigureSource,
        // which persists it before touching the source.
        ApiTask<DestinationReplicationState> reconfigureDestTask = withReplicatorClient(destinationReplicator,
                client -> client.reconfigureDestinationReplication(
                currentOwner(),
                replicationInfo.id,
                settings.toReconfigureDestinationReplicatorSettings()));

        return nextStep(jobExecution, reconfigureDestTask, destinationReplicator.id, 50,
                result -> reconfigureSource(jobExecution, sourceReplicator, result));
    }

    protected ReplicationInfo reconfigureSource(final JobExecution<ReplicationInfo> jobExecution,
                                                final ReplicatorInfo sourceReplicator,
                                                final DestinationReplicationState destinationReplicationState) {

        // Update destination replication state repo
        this.destinationStateRepo.update(replicationInfo, destinationReplicationState);

        jobExecution.onProgress(50);
        // The source is reconfigured only after the destination task has succeeded.
        ApiTask<SourceReplicationState> reconfigureSrcTask =
                withReplicatorClient(sourceReplicator, client -> client.reconfigureSourceReplication(
                currentOwner(), replicationInfo.id, settings.toReconfigureSourceReplicatorSettings()
        ));

        return nextStep(jobExecution, reconfigureSrcTask, sourceReplicator.id, 90,
                result -> updateSettings(jobExecution, result, sourceReplicator.id));
    }

    protected ReplicationInfo updateSettings(final JobExecution<ReplicationInfo> jobExecution,
                                             final SourceReplicationState sourceReplicationState,
                                             final UUID sourceReplicatorId){
        jobExecution.onProgress(90);

        // Only this one replication's source state is written for the source replicator.
        sourceStateRepo.update(sourceReplicatorId, Collections.singletonList(sourceReplicationState));

        // The repository gets every settings field; initialSyncTime is null when execute dropped
        // it.
        final ReplicationInfo updated = replicationRepo.updateReplicationSettings(
                replicationInfo.id,
                currentOwner(),
                isAdmin(),
                settings.description,
                settings.rpo,
                settings.dataConnectionType,
                settings.quiesced,
                settings.retentionPolicy,
                settings.initialSyncTime
        );

        // Example: with initialSyncTime 0, or any millisecond time already passed, the postponed
        // replication starts now; with a future time it stays postponed.
        if (settings.initialSyncTime != null &&
                (settings.initialSyncTime <= 0 || settings.initialSyncTime <= System.currentTimeMillis())) {

            // A failure to start is only logged, so the reconfigure still returns the updated
            // replication.
            try {
                jobFactory.startPostponedReplicationJob(replicationInfo);
            } catch (Exception e) {
                log.warn("Unable to resume and sync replication {}", replicationInfo.id, e);
            }
        }

        log.debug("Reconfigure completed! {}", settings);
        return updated;
    }

    @Override
    public void onCompleted(final Task<ReplicationInfo> completedTask) {
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reconfigure", "replication", replicationInfo.id);
    }
}
