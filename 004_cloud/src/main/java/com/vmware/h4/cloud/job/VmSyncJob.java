/*
 * Starts a sync of one VM replication on its manager and turns the outcome into job results.
 * execute resolves the replication and its owner, then asks an owner-scoped manager client to
 * sync. It passes the returned task to nextStep with replicationSynced for success and syncFailed
 * for errors. Progress goes from 10 to 20 once the sync is requested, and to 90 on completion.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VmReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationSyncException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.SourceReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.SyncTimeoutException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.exceptions.ReplicationPausedException;
import com.vmware.task.rest.model.ApiTask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VmSyncJob extends C4BaseVmReplicationJob implements Job<SingleVmReplicationInfo> {

    public VmSyncJob(String replicationId) {
        super(replicationId);
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Starting sync for replication {}", replicationId);

        jobExecution.onProgress(10);

        VmReplication replication = vmReplication(replicationId);
        // The manager knows the replication by its own id, not by this job's replicationId.
        String h4ReplicationId = replication.managerReplicationId;

        String owner = replicationOwner(replication);
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            ApiTask<ReplicationInfo> task = manager.syncReplication(h4ReplicationId);
            log.debug("Waiting for H4 sync task {}", task);
            jobExecution.onProgress(20);
            // The casts pick the nextStep overload that takes a typed success step and a plain
            // error callback.
            return nextStep(jobExecution, task, 90,
                    (ReplicationListener.NextStep<SingleVmReplicationInfo, ReplicationInfo>) result -> replicationSynced(result),
                    (ReplicationListener.OnError) e -> syncFailed(jobExecution, e)
            );
        }
    }

    /**
     * Maps the manager's sync errors to job failures. A paused replication fails with the original
     * exception. A timeout or missing source is rethrown as a new exception carrying this job's
     * replicationId. Anything else is logged as an error and converted by exceptionConverter.
     */
    private void syncFailed(JobExecution<SingleVmReplicationInfo> jobExecution, Exception taskException) {
        log.warn("Replication {} can't be synchronized.", replicationId);
        if (taskException instanceof AlreadyRecoveredException) {
            // Re-reads the replication because local recovery state may differ from the manager's:
            // COMPLETE yields the recovered VM and vApp ids, while any other state means the local
            // recovery is unfinished.
            VmReplication vmReplication = vmReplication(replicationId);
            if (vmReplication.recoveryState == RecoveryState.COMPLETE) {
                //Recovery has already completed in C4
                log.warn("Replication {} is already recovered", replicationId);
                jobExecution.onFail(new VmReplicationAlreadyRecoveredException(replicationId, vmReplication.recoveredVmId, vmReplication.destinationInfo.recoveredVappId));
            } else {
                //Recovered in H4 but recovery has not been finished yet in C4
                log.warn("Replication has been successfully recovered in h4 manager, but not yet in c4.");
                log.warn("Please wait for the recovery operation to complete or retry the recovery (failover or migrate) operation.");
                jobExecution.onFail(new VmReplicationSyncException());
            }
        } else if (taskException instanceof ReplicationPausedException) {
            jobExecution.onFail(taskException);
        } else if (taskException instanceof SyncTimeoutException) {
            jobExecution.onFail(new SyncTimeoutException(replicationId));
        }  else if (taskException instanceof SourceReplicationNotFoundException) {
            jobExecution.onFail(new SourceReplicationNotFoundException(replicationId));
        } else {
            log.error("Unexpected error occurred", taskException);
            jobExecution.onFail(exceptionConverter.convert(taskException));
        }
    }

    private SingleVmReplicationInfo replicationSynced(ReplicationInfo replicationInfo) {
        log.debug("Successfully synced replication {}", replicationInfo);
        // The result is built from the manager's ReplicationInfo for this job's replicationId.
        return singleVmReplicationInfo(replicationId, replicationInfo);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("sync", "vmReplication", replicationId);
    }
}
