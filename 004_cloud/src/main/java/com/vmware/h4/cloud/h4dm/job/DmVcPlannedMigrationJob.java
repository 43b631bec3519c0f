/*
 * Runs a planned migration of a vCenter-backed replication through the manager's DM API. execute
 * reads the stored replication and, if its recovery state is already COMPLETE, reports a
 * VcReplicationAlreadyRecoveredException and returns the current info. Otherwise control goes
 * through cleanupFailoverTest, which skips test clean-up here, into h4Failover. h4Failover marks
 * recovery IN_PROGRESS, submits the migration and continues through nextStep. On success it
 * finishes the failover with the manager's recovery info. AlreadyRecoveredException marks the
 * replication COMPLETE, and any other error fails the execution.
 */
package com.vmware.h4.cloud.h4dm.job;

import com.vmware.h4.cloud.api.exceptions.VcReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcPlannedMigrationSettings;
import com.vmware.h4.cloud.job.vc.VcPlannedMigrationJob;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmVcPlannedMigrationJob extends VcPlannedMigrationJob {
   private static final Logger log = LoggerFactory
         .getLogger(DmVcPlannedMigrationJob.class);

   public DmVcPlannedMigrationJob(String replicationId,
         VcPlannedMigrationSettings migrationConfig) {
      super(replicationId, migrationConfig);
   }

   @Override
   public SingleVmReplicationInfo execute(
         JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.debug("Planned migration of vc replication {} started", replicationId);
      VmReplication vmReplication = vmReplication(replicationId);
      // An already-completed replication returns early, with no state change and no manager call;
      // the result still comes from the overridden replicationInfo below.
      if (vmReplication.recoveryState == RecoveryState.COMPLETE) {
         handleC4AlreadyRecovered(jobExecution,
               new VcReplicationAlreadyRecoveredException(vmReplication.id));
         return replicationInfo(vmReplication);
      }
      // cleanupFailoverTest is overridden to call h4Failover directly, so no test failover
      // clean-up runs for this engine.
      return cleanupFailoverTest(jobExecution, vmReplication);
   }

   @Override
   protected SingleVmReplicationInfo cleanupFailoverTest(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         VmReplication replication) {
      return h4Failover(jobExecution, replication);
   }

   @Override
   protected SingleVmReplicationInfo h4Failover(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         VmReplication replication) {

      // The stored state becomes IN_PROGRESS before the manager is contacted, so it reflects the
      // migration while the task runs.
      vmReplicationRepo.updateRecoveryState(replicationId,
            RecoveryState.IN_PROGRESS);

      jobExecution.onProgress(15);

      String owner = replicationOwner(replication);

      ApiTask<DmReplicationInfo> task;
      // try-with-resources closes the manager client once the task is submitted; only the returned
      // ApiTask is followed afterwards.
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         // Consolidation is true only when snapshotOptions is CONSOLIDATE; any other value, null
         // included, gives false. No placement is passed here, unlike the VM migration job.
         task = manager.migrateDmReplication(replication.managerReplicationId,
               new DmPlannedMigrationSettings(
                     migrationSettings.snapshotOptions == SnapshotOptions.CONSOLIDATE,
                     migrationSettings.powerOn, null, null));
      }

      return nextStep(jobExecution, task, 95,
            result -> finishFailover(jobExecution, result.state.recoveryInfo),
            error -> {
               // If the manager reports the replication as already failed over, the job does not
               // fail. The local record is set to COMPLETE with the vCenter and VM ids carried by
               // the exception, and the job resumes into handleH4AlreadyRecovered.
               if (error instanceof AlreadyRecoveredException) {
                  log.info("The replication is already failed over in h4m");
                  vmReplicationRepo.updateRecoveryInfo(replicationId,
                        RecoveryState.COMPLETE,
                        ((AlreadyRecoveredException) error).vcId,
                        ((AlreadyRecoveredException) error).vmId);
                  jobEngine.resume(jobExecution,
                        j -> handleH4AlreadyRecovered(jobExecution));
               } else
                  jobExecution.onFail(error);
            });
   }

   @Override
   protected SingleVmReplicationInfo replicationInfo(VmReplication replication) {
      return dmReplicationStateProvider.withState(replication);
   }

}
