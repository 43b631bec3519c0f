/*
 * Updates the shadow VM recorded for a replication on its destination replicator while holding the
 * replication's lock. execute resolves the destination replicator before taking the lock and runs
 * updateInReplicator as the locked step, which calls the replicator directly and returns null
 * because the job yields no value. onCompleted releases the lock once the job's task completes.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.replicator.client.ReplicatorClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the shadow VM of a replication on its destination replicator.
 *
 */
public class UpdateShadowVmJob extends BaseReplicationJob implements Job<Void>, JobListener<Void> {

    private static Logger log = LoggerFactory.getLogger(UpdateShadowVmJob.class);
    protected final ReplicationInfo replication;
    protected final ShadowVmUpdate updateShadowVm;

    public UpdateShadowVmJob(ReplicationInfo replication, ShadowVmUpdate updateShadowVm) {
        this.replication = replication;
        this.updateShadowVm = updateShadowVm;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        jobExecution.onProgress(0);
        log.debug("Updating shadow VM of replication {} to {}", replication.id, updateShadowVm.shadowVmId);
        ReplicatorInfo destination = findReplicator(replication.settings.destinationLocation.replicatorId);
        // The destination is resolved outside the lock; only the replicator call runs while the
        // lock is held.
        return lock(replication.id, jobExecution, (nothing) -> updateInReplicator(destination));
    }

    public Void updateInReplicator(ReplicatorInfo destination) {
        try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
            // The owner sent is currentOwner(), not the owner stored on the replication; the call
            // returns without a task to wait for.
            client.updateShadowVm(replication.id, currentOwner(), updateShadowVm);
        }
        log.info("Successfully updated replication {} shadow vm id {}", replication.id, updateShadowVm.shadowVmId);
        return null;
    }

    @Override
    public void onCompleted(Task<Void> completedTask) {
        // Releases the lock taken in execute.
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Unlike the other jobs here, this workflow info is built with two extra arguments, true
        // and null.
        return new WorkflowInfo("updateShadowVm", "replication", replication.id, true, null);
    }
}
