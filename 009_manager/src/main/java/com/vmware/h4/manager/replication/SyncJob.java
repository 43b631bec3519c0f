/*
 * Requests a background sync of one replication. After the paused and already-recovered checks, it
 * resolves the source replicator and passes it to SyncManager.requestSync together with the
 * replication and the job execution, then returns suspendExecution() instead of a replication.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.replication.sync.SyncManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Requests background sync job of a replication.
 *
 */
public class SyncJob extends BaseReplicationJob implements Job<ReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(SyncJob.class);

    /**
     * The snapshot passed at construction; execute does not reload it, so checks and the
     * replicator lookup use the state as it was when the job was created.
     */
    protected final ReplicationInfo replicationInfo;

    @Autowired
    protected SyncManager syncManager;

    public SyncJob(ReplicationInfo replicationInfo) {
        this.replicationInfo = replicationInfo;
    }

    @Override
    public ReplicationInfo execute(JobExecution<ReplicationInfo> jobExecutor) {
        log.debug("Syncing replication {}", replicationInfo.id);
        jobExecutor.onProgress(0);
        // Both checks run before the replicator lookup and the sync request.
        checkPaused(replicationInfo);
        checkAlreadyRecovered(replicationInfo);
        ReplicatorInfo sourceReplicator = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);
        syncManager.requestSync(jobExecutor, replicationInfo, sourceReplicator);
        return suspendExecution();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("sync", "replication", replicationInfo.id);
    }

}
