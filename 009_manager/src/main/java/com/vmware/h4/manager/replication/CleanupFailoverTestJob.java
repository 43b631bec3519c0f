/*
 * Removes the test recovery left on the destination by a failover test, as a job that runs under
 * the replication's lock. execute reports progress 0 and passes onLock to lock as the step to run
 * once the lock is held. onLock starts the cleanup task on the destination replicator and hands it
 * to nextStep, whose callback cleanupCompleted stores the returned destination state. onCompleted
 * releases the lock when the task ends, so the lock covers the whole chain from onLock through
 * cleanupCompleted.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cleans up a failover test on the destination
 */
public class CleanupFailoverTestJob extends BaseReplicationJob implements Job<Void>, JobListener<Void>
{
    private final static Logger log = LoggerFactory.getLogger(CleanupFailoverTestJob.class);

    /**
     * Field injection by Spring; cleanupCompleted writes the replicator's returned state through
     * this repo.
     */
    @Autowired
    private DestinationStateRepo destinationStateRepo;

    protected final ReplicationInfo replicationInfo;

    /**
     * Create an {@link CleanupFailoverTestJob} for the provided replication
     * @param replicationInfo
     */
    public CleanupFailoverTestJob(ReplicationInfo replicationInfo)
    {
        this.replicationInfo = replicationInfo;
    }

    @Override public Void execute(JobExecution<Void> jobExecution)
    {
        log.debug("Cleanup failover test for replication {}", replicationInfo.id);
        jobExecution.onProgress(0);
        return lock(replicationInfo.id, jobExecution, t -> onLock(jobExecution));
    }

    protected Void onLock(JobExecution<Void> jobExecution)
    {
        jobExecution.onProgress(5);
        ReplicatorInfo destReplicator = findReplicator(replicationInfo.settings.destinationLocation.replicatorId);
        ApiTask<DestinationReplicationState> task;
        // The client is closed as soon as the cleanup task has been started. Its completion is
        // followed through nextStep by replicator id, not through this connection.
        try (ReplicatorClient destinationReplicatorClient = replicatorConnector.acquire(destReplicator))
        {
            task = destinationReplicatorClient.cleanupFailoverTest(currentOwner(), replicationInfo.id);
        }
        jobExecution.onProgress(10);
        // Progress goes 5, then 10 once the task has started, then 90 when the callback runs. The
        // callback receives the task's DestinationReplicationState result.
        return nextStep(jobExecution, task, destReplicator.id, 90,
                result -> cleanupCompleted(result, jobExecution));
    }

    /**
     * Callback when the cleanup is completed on the replicator
     * @param destinationReplicationState - the state from the replicator
     * @param jobExecution - the job that initiated the cleanup
     * @return - always null
     */
    public Void cleanupCompleted(DestinationReplicationState destinationReplicationState, JobExecution<Void> jobExecution)
    {
        jobExecution.onProgress(90);
        // Stores the destination's post-cleanup state for this replication before the job returns
        // its null result.
        destinationStateRepo.update(replicationInfo, destinationReplicationState);
        log.info("Cleanup failover test succeeded for replication {}", replicationInfo.id);
        return null;
    }

    /**
     * Callback that the cleanup job has completed; releases the replication lock
     * @param completedTask
     */
    @Override public void onCompleted(Task<Void> completedTask)
    {
        releaseLock();
    }

    @Override public WorkflowInfo getWorkflowInfo()
    {
        return new WorkflowInfo("failoverTestCleanup", "replication", replicationInfo.id);
    }
}
