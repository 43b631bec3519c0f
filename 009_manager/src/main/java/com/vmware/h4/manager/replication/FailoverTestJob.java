/*
 * Runs a test failover of a replication on its destination replicator, optionally preceded by a
 * sync, and returns the test recovery's RecoveryInfo. Control passes from execute to sync, then
 * lock, then failover, then failoverCompleted. sync may run a SyncJob as a child job covering
 * progress 10 to 70 and continues into lock from its callback. lock holds the replication lock
 * while failover starts the replicator task, and nextStep delivers the task result to
 * failoverCompleted. onCompleted releases the lock when the task ends.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job to handle a test failover on a replication
 */
public class FailoverTestJob extends BaseReplicationJob implements Job<RecoveryInfo>, JobListener<RecoveryInfo>
{
    private final static Logger log = LoggerFactory.getLogger(FailoverTestJob.class);

    protected final ReplicationInfo replicationInfo;
    protected final FailoverTestSettings failoverTestSettings;

    @Autowired protected JobFactory jobFactory;
    @Autowired protected DestinationStateRepo destinationStateRepo;

    /**
     * Create an {@link FailoverTestJob} for the provided replication
     * @param replicationInfo
     */
    public FailoverTestJob(ReplicationInfo replicationInfo, FailoverTestSettings settings)
    {
        this.replicationInfo = replicationInfo;
        failoverTestSettings = settings;
    }

    @Override public RecoveryInfo execute(JobExecution<RecoveryInfo> jobExecution)
    {
        log.debug("Failover test task {} for replication {} with settings {} ", 
                  jobExecution.task.id, replicationInfo.id, failoverTestSettings);
        
        jobExecution.onProgress(0);

        return sync(jobExecution);
    }

    /**
     * Perform a synchronization for this replication if requested
     * @param jobExecution
     * @return
     */
    protected RecoveryInfo sync(JobExecution<RecoveryInfo> jobExecution)
    {
        // The already-recovered check runs before any sync is started or any lock is requested.
        checkAlreadyRecovered(replicationInfo);

        if (failoverTestSettings.sync)
        {
            log.debug("Performing sync for replication {}", replicationInfo.id);
            SyncJob syncJob = jobFactory.mkSyncJob(replicationInfo);
            // The child's result is not used: its callback only moves on to lock. Progress 10 to
            // 70 is reserved for the child's span.
            return childJob(syncJob, jobExecution, 10, 70, result -> lock(jobExecution));
        } else 
            log.debug("Sync is not requested");

        // With no sync requested, the lock is requested straight away on the same execution.
        return lock(jobExecution);
    }

    /**
     * Lock the replication then perform the actual failover in a test mode
     * @param jobExecution
     * @return
     */
    protected RecoveryInfo lock(JobExecution<RecoveryInfo> jobExecution)
    {
        // Overloads the inherited lock, passing the replication id and failover as the step to run
        // once the lock is held.
        return lock(replicationInfo.id, jobExecution, t -> failover(jobExecution));
    }

    /**
     * Send the failover test to the destination replicator
     * @param jobExecution
     * @return
     */
    protected RecoveryInfo failover(JobExecution<RecoveryInfo> jobExecution)
    {
        log.debug("Sync complete for {}", replicationInfo.id);

        log.debug("Starting test recover for {}", replicationInfo.id);

        // This check runs only after the lock is held and after any requested sync has already
        // completed.
        if (failoverTestSettings.snapshotOptions == SnapshotOptions.CONSOLIDATE)
            throw new IllegalArgumentException(
                    "snapshotOptions " + failoverTestSettings.snapshotOptions + " not supported in test failover");

        ReplicatorInfo destReplicator = findReplicator(replicationInfo.settings.destinationLocation.replicatorId);
        try (ReplicatorClient client = replicatorConnector.acquire(destReplicator))
        {
            // The placement is converted from the test placement type, and the final tracking
            // argument is false for a test failover.
            DestinationRecoverySettings destinationFailoverSettings = new DestinationRecoverySettings(
                    failoverTestSettings.powerOn,
                    FailoverTestPlacement.toFailoverPlacement(failoverTestSettings.failoverPlacement),
                    failoverTestSettings.instanceId,
                    failoverTestSettings.snapshotOptions,
                    failoverTestSettings.customVirtualHardware,
                    false
                );
            ApiTask<DestinationReplicationState> task = client.failoverTest(currentOwner(), replicationInfo.id, destinationFailoverSettings);

            // Unlike the other jobs, nextStep is called while the client is still open; the client
            // is closed when nextStep returns.
            return nextStep(jobExecution, task, destReplicator.id, 90, r -> failoverCompleted(jobExecution, r));
        }
    }

    /**
     * Callback when the failover has completed
     * @param destinationReplicationState - the state from the replicator
     * @param jobExecution - the job that initiated the failover
     * @return - the recovery info from the recovery
     */
    public RecoveryInfo failoverCompleted(JobExecution<RecoveryInfo> jobExecution,
                                          DestinationReplicationState destinationReplicationState)
    {
        jobExecution.onProgress(90);

        // Saves the destination state reported for the test recovery before building the return
        // value.
        destinationStateRepo.update(replicationInfo, destinationReplicationState);

        log.info("Failover test completed! {}", destinationReplicationState);
        // The migration flag comes from the replication's settings, not from the replicator's
        // response.
        return destinationReplicationState.recoveryInfo.withIsMigration(replicationInfo.settings.isMigration);
    }

    /**
     * Callback that the failover test job has completed; releases the replication lock
     * @param completedTask
     */
    @Override public void onCompleted(Task<RecoveryInfo> completedTask)
    {
        releaseLock();
    }

    @Override public WorkflowInfo getWorkflowInfo()
    {
        return new WorkflowInfo("failoverTest", "replication", replicationInfo.id);
    }
}
