/*
 * Archives one instance of a replication on the replication's destination replicator as a
 * job-engine job. execute resolves the destination replicator, then runs archiveInstance under the
 * replication lock keyed by the replication ID. archiveInstance starts the remote archive task and
 * hands it to nextStep with a target progress of 100, and finishJob receives its result.
 * onCompleted releases the lock once the task completes, so the lock covers the whole remote
 * operation.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveInstanceJob extends BaseReplicationJob implements Job<ReplicationInstanceDetails>,
        JobListener<ReplicationInstanceDetails> {
    private static final Logger log = LoggerFactory.getLogger(ArchiveInstanceJob.class);

    protected final ReplicationInfo replication;
    protected final String instanceId;

    /**
     * Executes this job only for the specified {@link ReplicationInfo}, with the
     * specified instance ID.
     *
     * @param replication the ReplicationInfo for which the job is executed.
     * @param instanceId the instance ID.
     */
    public ArchiveInstanceJob(ReplicationInfo replication, String instanceId) {
        this.replication = replication;
        this.instanceId = instanceId;
    }


    @Override
    public ReplicationInstanceDetails execute(JobExecution<ReplicationInstanceDetails> jobExecution) {
        jobExecution.onProgress(0);

        log.debug("Archiving instance {} of replication {}", instanceId, replication.id);

        // The destination replicator is resolved before the lock is taken, so a failed lookup
        // happens while no lock is held.
        ReplicatorInfo destination = findReplicator(replication.settings.destinationLocation.replicatorId);
        return lock(replication.id, jobExecution,
                unused -> archiveInstance(jobExecution, destination));
    }

    public ReplicationInstanceDetails archiveInstance(
            JobExecution<ReplicationInstanceDetails> jobExecution, ReplicatorInfo destination) {
        ApiTask<ReplicationInstanceDetails> archiveInstanceTask;
        // The client is closed as soon as the remote task has started; only the task and the
        // destination ID are carried on to nextStep.
        try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
            archiveInstanceTask = client.archiveInstance(currentOwner(), replication.id, instanceId);
        }
        return nextStep(jobExecution, archiveInstanceTask, destination.id, 100,
                result -> finishJob(result));
    }

    protected ReplicationInstanceDetails finishJob(ReplicationInstanceDetails result) {
        log.info("Successfully archived instance {} of replication {} to {}", instanceId, replication.id, result);
        return result;
    }

    @Override
    public void onCompleted(Task<ReplicationInstanceDetails> completedTask) {
        // Releases the replication lock taken in execute.
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("archiveInstance", "replication", replication.id);
    }

}
