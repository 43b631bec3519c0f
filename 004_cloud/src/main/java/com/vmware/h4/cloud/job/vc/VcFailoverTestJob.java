/*
 * Runs a test failover instead of a real one by reusing the parent's flow: cleanup of any earlier
 * test, then the manager call, then the finishing step. It swaps in the manager's failover-test
 * operation and records the TEST state on success. Both already-recovered cases become errors
 * instead of warnings or successes.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.cloud.api.exceptions.VcReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverTestSettings;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcFailoverTestJob extends VcFailoverJob {

    private static final Logger log = LoggerFactory.getLogger(VcFailoverTestJob.class);

    protected final VcFailoverTestSettings testSettings;

    public VcFailoverTestJob(String replicationId, VcFailoverTestSettings testSettings) {
        // The parent's failover settings stay null. This class reads testSettings instead.
        super(replicationId);

        this.testSettings = testSettings;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Failover test vc replication {} started", replicationId);
        return validateRecoveryState(jobExecution);
    }

    @Override
    protected void handleC4AlreadyRecovered(JobExecution<SingleVmReplicationInfo> jobExecution,
                                            VcReplicationAlreadyRecoveredException e) {
        // A test is refused when the local state is already COMPLETE. The exception is thrown out
        // of validateRecoveryState instead of the job returning info.
        throw e;
    }

    @Override
    protected SingleVmReplicationInfo handleH4AlreadyRecovered(JobExecution<SingleVmReplicationInfo> jobExecution) {
        // Runs after the error handler has stored COMPLETE with the manager's ids, and then fails
        // the job.
        throw new VcReplicationAlreadyRecoveredException(replicationId);
    }

    @Override
    protected ApiTask<RecoveryInfo> h4FailoverImpl(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                   VmReplication replication,
                                                   ManagerClient manager) {
        log.info("Start failover test manager replication {} ...", replication.managerReplicationId);
        // The boolean picks the snapshot option: true gives EXPOSE_PITS, false gives DO_NOTHING.
        return manager.failoverTest(replication.managerReplicationId,
                testSettings.powerOn, testSettings.sync, null,
                testSettings.instanceId, testSettings.exposePITsAsSnapshots ? SnapshotOptions.EXPOSE_PITS : SnapshotOptions.DO_NOTHING,
                testSettings.customVirtualHardware);
    }

    @Override
    protected SingleVmReplicationInfo finishFailover(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                     RecoveryInfo recoveryInfo) {
        // Stores TEST rather than COMPLETE, which keeps a later failover able to clean up this
        // test first.
        vmReplicationRepo.updateRecoveryInfo(replicationId, RecoveryState.TEST, recoveryInfo.vcId, recoveryInfo.vmId);
        return replicationInfo(vmReplication(replicationId));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTest", "vmReplication", replicationId);
    }
}
