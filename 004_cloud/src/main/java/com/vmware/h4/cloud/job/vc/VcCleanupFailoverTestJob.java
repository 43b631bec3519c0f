/*
 * Job that undoes a failover test on one VM replication and returns its refreshed info. It first
 * asks the manager whether the replication is already fully recovered and, if so, stops without
 * changes. Otherwise it starts the manager's cleanup task as the replication owner and waits for
 * it up to progress 95. On success, or when the manager reports the replication was never
 * recovered, it resets the stored recovery info to NOT_STARTED. Any other task error fails the
 * job.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcCleanupFailoverTestJob extends VcBaseJob
        implements Job<SingleVmReplicationInfo>, JobListener<SingleVmReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(VcCleanupFailoverTestJob.class);

    protected final String replicationId;
    /**
     * Only forwarded to the workflow info; the one-argument constructor sets it to false.
     */
    protected final boolean isPrivate;

    public VcCleanupFailoverTestJob(String replicationId) {
        this(replicationId, false);
    }

    public VcCleanupFailoverTestJob(String replicationId, boolean isPrivate) {
        this.replicationId = replicationId;
        this.isPrivate = isPrivate;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Failover test cleanup for vc replication {} started", replicationId);
        VmReplication vmReplication = vmReplication(replicationId);
        // This pre-check acquires a client without an owner, unlike the cleanup call that follows.
        try (ManagerClient manager = managerConnector.acquire()) {
            ReplicationInfo managerReplication = manager.getReplication(vmReplication.managerReplicationId);
            // The check uses the manager's view of the recovery state, not the locally stored one.
            if (RecoveryState.COMPLETE.equals(managerReplication.destinationState.recoveryInfo.recoveryState)) {
                // VM already recovered and not in test mode
                log.info("Nothing to do - VM already recovered.");
                // The replication is read again here rather than reusing the earlier copy.
                return replicationInfo(vmReplication(replicationId));
            }
        }
        // Marks the pre-check as done before the long-running cleanup task starts.
        jobExecution.onProgress(10);
        return cleanup(jobExecution, vmReplication);
    }

    protected SingleVmReplicationInfo cleanup(JobExecution<SingleVmReplicationInfo> jobExecution,
                                              VmReplication vmReplication) {
        log.info("Cleaning up vc replication test {} from manager...", vmReplication.id);
        String owner = replicationOwner(vmReplication);
        // The client is acquired as the replication owner so the cleanup runs under that identity.
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            ApiTask<Void> task = manager.cleanupFailoverTest(vmReplication.managerReplicationId);
            // The manager task drives progress to 95, then finishCleanup runs as the next step.
            return nextStep(jobExecution, task, 95,
                    unused -> finishCleanup(jobExecution),
                    (ReplicationListener.OnError) e -> {
                        // The fully qualified name is needed because the manager's
                        // IllegalStateException would otherwise clash with
                        // java.lang.IllegalStateException. A state of NOT_STARTED means there is
                        // no test failover to remove.
                        if (e instanceof com.vmware.h4.manager.api.exceptions.IllegalStateException
                                && RecoveryState.NOT_STARTED.name().equals(
                                ((com.vmware.h4.manager.api.exceptions.IllegalStateException) e).state)) {
                            // Resumes the job through the normal finishing path, so a cleanup that
                            // has nothing to do still ends successfully.
                            jobEngine.resume(jobExecution, unused -> finishCleanup(jobExecution));
                        } else {
                            jobExecution.onFail(e);
                        }
                    });
        }
    }

    protected SingleVmReplicationInfo finishCleanup(JobExecution<SingleVmReplicationInfo> jobExecution) {
        jobExecution.onProgress(95);
        // Clears the recovered VC and VM ids along with the state, so the replication looks as if
        // it was never recovered.
        vmReplicationRepo.updateRecoveryInfo(replicationId, RecoveryState.NOT_STARTED, null, null);

        return replicationInfo(vmReplication(replicationId));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The isPrivate flag is passed through here. The other constructor arguments are fixed.
        return new WorkflowInfo("failoverTestCleanup", "vmReplication", replicationId, isPrivate, null);
    }
}
