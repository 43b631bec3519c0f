/*
 * Performs a planned migration of one VM replication on the parent's failover flow, calling the
 * manager's plannedMigration operation in its place. After the parent records COMPLETE with the
 * recovered ids, it forks an undeploy job for the source VM covering progress 95 to 100. Success
 * returns the replication info. If the undeploy fails, the job gets a power-off warning carrying
 * the failed task's error and is still completed with the same info.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVcloudVmException;
import com.vmware.h4.cloud.api.exceptions.VcReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcPlannedMigrationSettings;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.job.UndeployVmJob;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcPlannedMigrationJob extends VcFailoverJob {

    private static final Logger log = LoggerFactory.getLogger(VcPlannedMigrationJob.class);

    protected final VcPlannedMigrationSettings migrationSettings;

    public VcPlannedMigrationJob(String replicationId, VcPlannedMigrationSettings settings) {
        // The parent's failover settings stay null. Only migrationSettings is read by this class.
        super(replicationId);

        migrationSettings = settings;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Planned migration of vc replication {} started", replicationId);
        VmReplication vmReplication = vmReplication(replicationId);
        // This check matches the parent's validateRecoveryState, so the base class warning handler
        // applies.
        if (vmReplication.recoveryState == RecoveryState.COMPLETE) {
            // VM already recovered and not in test mode
            handleC4AlreadyRecovered(jobExecution, new VcReplicationAlreadyRecoveredException(vmReplication.id));
            // finish workflow successfully
            return replicationInfo(vmReplication);
        }
        return cleanupFailoverTest(jobExecution, vmReplication);
    }

    @Override
    protected ApiTask<RecoveryInfo> h4FailoverImpl(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                   VmReplication replication,
                                                   ManagerClient manager) {
        log.info("Start planned migration of manager replication {} ...", replication.managerReplicationId);
        // Unlike disaster recovery, no instance id is passed.
        return manager.plannedMigration(replication.managerReplicationId,
                migrationSettings.powerOn, null,
                migrationSettings.snapshotOptions, migrationSettings.customVirtualHardware);
    }

    @Override
    protected SingleVmReplicationInfo finishFailover(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                     RecoveryInfo recoveryInfo) {
        // The parent stores COMPLETE and returns the refreshed info, which supplies the vApp id,
        // VM id, name and site used below.
        SingleVmReplicationInfo replication = super.finishFailover(jobExecution, recoveryInfo);
        // undeploy the source VM; a failure only produces a warning
        UndeployVmJob undeployVmJob =
                jobFactory.mkUndeployVmJob(replication.source.vappId, replication.vmId, true);
        // Only the first failed child task is read, and its error is attached to the warning.
        return fork(jobExecution, 95, 100, undeployVmJob,
                (pe, s, failedTask) -> {
                    FailedToPowerOffVcloudVmException error =
                            new FailedToPowerOffVcloudVmException(replication.vmName,
                                    replication.source.site, replication.vmId);
                    jobExecution.onWarning(error, ((Task) failedTask.get(0)).getError());
                    // Completing here keeps a failed undeploy from failing the migration itself.
                    jobExecution.onComplete(replication);
                },
                result -> replication
        );
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("migrate", "vmReplication", replicationId);
    }
}
