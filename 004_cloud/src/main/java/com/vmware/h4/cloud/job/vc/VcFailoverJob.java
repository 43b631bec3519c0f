/*
 * Job that fails over one VM replication through the manager and records the result locally. If
 * the local state is already COMPLETE, it returns current info after a warning. Otherwise it forks
 * a private failover-test cleanup job (progress 0 to 10) and then runs the manager operation
 * (progress 15 to 95). On success it stores COMPLETE together with the recovered VC and VM ids. If
 * the manager reports the replication as already recovered, it stores the ids from that error and
 * still finishes. Subclasses reuse this flow by overriding the manager call, the finishing step
 * and the two already-recovered handlers.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.cloud.api.exceptions.VcReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverSettings;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcFailoverJob extends VcBaseJob implements
        Job<SingleVmReplicationInfo>,
        JobListener<SingleVmReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(VcFailoverJob.class);

    protected final String replicationId;

    /**
     * Read only by this class's h4FailoverImpl. The one-argument constructor leaves it null, and
     * the subclasses built with that constructor override h4FailoverImpl.
     */
    private final VcFailoverSettings failoverSettings;

    public VcFailoverJob(String replicationId) {
        this(replicationId, null);
    }

    public VcFailoverJob(String replicationId, VcFailoverSettings failoverSettings) {
        this.replicationId = replicationId;
        this.failoverSettings = failoverSettings;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Failover vc replication {} started", replicationId);
        return validateRecoveryState(jobExecution);
    }

    /**
     * Gate shared with subclasses: the check reads the locally stored recovery state, not the
     * manager's.
     */
    protected SingleVmReplicationInfo validateRecoveryState(JobExecution<SingleVmReplicationInfo> jobExecution) {
        VmReplication vmReplication = vmReplication(replicationId);
        // Only COMPLETE short-circuits. IN_PROGRESS, TEST and NOT_STARTED all go on to cleanup and
        // failover.
        if (vmReplication.recoveryState == RecoveryState.COMPLETE) {
            // VM already recovered and not in test mode
            handleC4AlreadyRecovered(jobExecution, new VcReplicationAlreadyRecoveredException(vmReplication.id));
            // finish workflow successfully
            return replicationInfo(vmReplication);
        }
        return cleanupFailoverTest(jobExecution, vmReplication);
    }

    protected SingleVmReplicationInfo cleanupFailoverTest(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                          VmReplication replication) {
        // Any leftover test failover is removed first. The child job covers progress 0 to 10, and
        // h4Failover runs once its results arrive.
        return fork(jobExecution, 0, 10,
                jobFactory.mkPrivateVcCleanupFailoverTestJob(replicationId),
                results -> h4Failover(jobExecution, replication)
        );
    }

    protected SingleVmReplicationInfo h4Failover(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                 VmReplication replication) {
        // The state is set to IN_PROGRESS before the manager call. onFail sets it back to
        // NOT_STARTED if the job fails.
        vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.IN_PROGRESS);
        jobExecution.onProgress(15);

        String owner = replicationOwner(replication);
        ApiTask<RecoveryInfo> failoverTask;
        // The task is created inside try-with-resources, so the client is closed before the task
        // is awaited in nextStep.
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            failoverTask = h4FailoverImpl(jobExecution, replication, manager);
        }
        // The result of the manager task carries the recovered VC and VM ids into finishFailover.
        return nextStep(jobExecution, failoverTask, 95,
                result -> finishFailover(jobExecution, result),
                error -> {
                    // The manager already holds a recovered VM. Its VC and VM ids are taken from
                    // the exception so local state matches the manager.
                    if (error instanceof AlreadyRecoveredException) {
                        log.info("The replication is already failed over in h4m");
                        vmReplicationRepo.updateRecoveryInfo(replicationId, RecoveryState.COMPLETE,
                                ((AlreadyRecoveredException) error).vcId,
                                ((AlreadyRecoveredException) error).vmId);

                        // Resuming through handleH4AlreadyRecovered lets each subclass decide
                        // whether this case succeeds or fails.
                        jobEngine.resume(jobExecution, j -> handleH4AlreadyRecovered(jobExecution));
                    } else {
                        jobExecution.onFail(error);
                    }
                }
        );
    }

    /**
     * The hook each subclass replaces to pick the manager operation. This version performs a
     * disaster recovery using the failover settings.
     */
    protected ApiTask<RecoveryInfo> h4FailoverImpl(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                   VmReplication replication,
                                                   ManagerClient manager) {
        log.info("Start failing over manager replication {} ...", replication.managerReplicationId);
        return manager.disasterRecovery(replication.managerReplicationId,
                failoverSettings.powerOn, null, failoverSettings.instanceId,
                failoverSettings.snapshotOptions, failoverSettings.customVirtualHardware);
    }

    protected SingleVmReplicationInfo finishFailover(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                     RecoveryInfo recoveryInfo) {
        // Both ids come from the manager task's RecoveryInfo result.
        vmReplicationRepo.updateRecoveryInfo(replicationId, RecoveryState.COMPLETE, recoveryInfo.vcId, recoveryInfo.vmId);
        return replicationInfo(vmReplication(replicationId));
    }

    /**
     * Here a local COMPLETE state only raises a warning; validateRecoveryState then returns
     * current info as a success.
     */
    protected void handleC4AlreadyRecovered(JobExecution<SingleVmReplicationInfo> jobExecution,
                                            VcReplicationAlreadyRecoveredException e) {
        jobExecution.onWarning(e, null);
    }

    /**
     * Here the manager's already-recovered report counts as success. The ids have already been
     * stored by the error handler.
     */
    protected SingleVmReplicationInfo handleH4AlreadyRecovered(JobExecution<SingleVmReplicationInfo> jobExecution) {
        return replicationInfo(vmReplication(replicationId));
    }

    public void onFail(Exception e) {
        // a failed job always resets the recovery state
        vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.NOT_STARTED);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failover", "vmReplication", replicationId);
    }
}
