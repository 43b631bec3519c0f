/*
 * Performs a real failover of a replication onto its destination replicator and returns the
 * resulting RecoveryInfo. execute either runs onLock at once or first takes the replication lock;
 * a lock timeout becomes a task warning and the failover continues anyway. onLock sends the
 * recovery settings to the destination and hands the task to nextStep. The task's callback may
 * call the storage-profile job factory and then calls failoverCompleted. failoverCompleted saves
 * the destination state, starts a separate job that cancels syncs and disables the source filter,
 * and clears the paused flag.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.replication.sync.SyncManager;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job to failover a replication.
 */
public class FailoverJob extends BaseReplicationJob 
        implements Job<RecoveryInfo>, JobListener<RecoveryInfo> {
    private final static Logger log = LoggerFactory.getLogger(FailoverJob.class);
    
    @Autowired protected DestinationStateRepo destinationStateRepo;
    @Autowired protected SyncManager syncManager;
    @Autowired protected JobFactory jobFactory;

    private final ReplicationInfo replicationInfo;
    private final FailoverSettings failoverSettings;
    /**
     * When false, execute skips locking and onCompleted skips releaseLock, so taking and releasing
     * the lock stay paired. getWorkflowInfo passes its negation.
     */
    private final boolean needsLocking;
    /**
     * Only forwarded as the last DestinationRecoverySettings argument; FailoverTestJob passes
     * false in the same position.
     */
    private final boolean trackDestination;
    
    /**
     * Construct a failover job for the provided replication
     * @param replicationInfo
     * @param failoverSettings
     * @param needsLocking - if false, doesn't lock the replication for failover
     * @param trackDestination - passed on to the destination recovery settings
     */
    public FailoverJob(ReplicationInfo replicationInfo, 
            FailoverSettings failoverSettings, 
            boolean needsLocking, boolean trackDestination) 
    {
        this.replicationInfo = replicationInfo;
        this.failoverSettings = failoverSettings;
        this.needsLocking = needsLocking;
        this.trackDestination = trackDestination;
    }
    
    @Override public RecoveryInfo execute(final JobExecution<RecoveryInfo> jobExecution) {
        jobExecution.onProgress(0);
        
        
        // Without locking, onLock runs directly on this execution.
        if(!needsLocking) {
            return onLock(jobExecution);
        }
        
        // The same continuation serves both the normal path through lock and the timeout path in
        // fail below.
        final Job<RecoveryInfo> nextStep = (t) -> onLock(jobExecution);
        // a lock timeout only raises a warning and the failover goes on
        this.replicationLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS) {

            @Override
            protected void fail(JobExecution<?> execution, Exception e) {
                log.warn("Ignoring lock timeout on replication: {}", FailoverJob.this.replicationInfo.id);
                
                jobExecution.onWarning(new TaskWarning(
                        new LockTimeoutException(FailoverJob.this.replicationInfo.id), null));
                
                jobEngine.resume(jobExecution, nextStep);
            }
            
        };
        
        return lock(replicationInfo.id, jobExecution, nextStep);
        
    }

    protected RecoveryInfo onLock(final JobExecution<RecoveryInfo> jobExecution) {
        jobExecution.onProgress(5);
        
        // Checks the replication object passed to the constructor; it is not re-read after
        // locking.
        checkAlreadyRecovered(replicationInfo);
        ReplicationSettings settings = this.replicationInfo.settings;

        log.debug("Executing failover job for replication {} with settings {}", replicationInfo, failoverSettings);
 

        ReplicatorInfo destReplicator = findReplicator(settings.destinationLocation.replicatorId);
 
        ApiTask<DestinationReplicationState> task;
        try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
            // Copies the failover settings field by field into the replicator's recovery settings,
            // with trackDestination as the last value.
            DestinationRecoverySettings destinationFailoverSettings = new DestinationRecoverySettings(
                failoverSettings.powerOn,
                failoverSettings.failoverPlacement,
                failoverSettings.instanceId,
                failoverSettings.snapshotOptions,
                failoverSettings.customVirtualHardware,
                trackDestination
            );
            
            task = client.failover(currentOwner(), replicationInfo.id, destinationFailoverSettings);
        }
        return nextStep(jobExecution, task, destReplicator.id, 90, (taskResult) -> {
            // Called only when both a placement and its storage profile settings were supplied. It
            // runs inside the same callback, before failoverCompleted.
            if (failoverSettings.failoverPlacement != null && failoverSettings.failoverPlacement.storageProfileSettings != null) {
                jobFactory.managerRecoveredVmStorageProfileJob(replicationInfo, failoverSettings.failoverPlacement.storageProfileSettings);
            }
            return failoverCompleted(jobExecution, taskResult);
        });
    }
    
    public RecoveryInfo failoverCompleted(JobExecution<RecoveryInfo> jobExecution, 
            DestinationReplicationState destinationReplicationState) 
    {
        jobExecution.onProgress(90);

        // The state is saved before the follow-up steps, so it is already stored if one of them
        // throws.
        destinationStateRepo.update(replicationInfo, destinationReplicationState);
        
        log.debug("Failover completed! {}", destinationReplicationState);
        
        // disable filter on source replicator
        ReplicatorInfo srcReplicator = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);
        // The source replicator is looked up before this job is handed to jobEngine.execute, so a
        // failed lookup aborts failoverCompleted itself. failoverCompleted reads nothing back from
        // the job.
        jobEngine.execute(currentOwner(), new Job<Void>(){

            @Override
            public Void execute(JobExecution<Void> jobExecution) {
                // Outstanding syncs are cancelled before the filter is disabled on the source.
                syncManager.cancelOutstandingSyncs(replicationInfo.id);
                
                log.debug("Trying to disable the HBR filter for {}", replicationInfo.id);
                // Any exception from acquire or disableFilter is caught and logged, so the inner
                // job still returns null; the log message leaves the retry to the next state
                // exchange.
                try(ReplicatorClient client = replicatorConnector.acquire(srcReplicator, 25000)) {
                    ApiTask<Void> task = client.disableFilter(replicationInfo.id, currentOwner());
                    log.debug("Started 'disable filter' {}", task);
                } catch(Exception e) {
                    log.warn("Unable to start 'disable filter task' for replication {}. Will try on next state exchange.", 
                             replicationInfo.id, e);
                }
                
                return null;
            }

            @Override
            public WorkflowInfo getWorkflowInfo() {
                return new WorkflowInfo("disableFilter", "replication", 
                                        FailoverJob.this.replicationInfo.id, 
                                        true, FailoverJob.this.replicationInfo.vmName);
            }
            
        });
        
        // Clearing the paused flag is best effort: an exception is only logged, and the failover
        // result is still returned.
        try {
            // set pause state to false
            replicationRepo.updatePausedState(replicationInfo.id, currentOwner(), isAdmin(), false);
        } catch(Exception e) {
            log.warn("Unable to set {}'s pause state to false", replicationInfo.id, e);
        }
        
        // Returns the replicator's RecoveryInfo with the migration flag copied from this
        // replication's settings.
        return destinationReplicationState.recoveryInfo.withIsMigration(replicationInfo.settings.isMigration);
    }

    @Override
    public void onCompleted(Task<RecoveryInfo> completedTask) {
        if(this.needsLocking) {
            releaseLock();
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Passes !needsLocking in the position where the inner disable-filter job passes true.
        return new WorkflowInfo("failover", "replication", this.replicationInfo.id,
                                !this.needsLocking, null);
    }

}
