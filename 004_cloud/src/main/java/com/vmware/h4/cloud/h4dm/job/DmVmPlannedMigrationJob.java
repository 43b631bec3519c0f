/*
 * Performs a planned migration of a VM replication on the DM engine, working from a
 * FailoverContext. cleanupFailoverTest skips test clean-up and goes to populateFailoverContext.
 * h4Failover submits the migration to the manager and passes its success and error outcomes to the
 * inherited onH4FailoverSuccess and onH4FailoverError handlers. withState builds results through
 * dmReplicationStateProvider.
 */
package com.vmware.h4.cloud.h4dm.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;
import com.vmware.h4.cloud.job.VmPlannedMigrationJob;
import com.vmware.h4.cloud.job.context.FailoverContext;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.task.rest.model.ApiTask;

public class DmVmPlannedMigrationJob extends VmPlannedMigrationJob {

   public DmVmPlannedMigrationJob(String replicationId,
         VmPlannedMigrationSettings migrationSettings) {
      super(replicationId, migrationSettings);
   }

   @Override
   protected SingleVmReplicationInfo cleanupFailoverTest(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         FailoverContext failoverContext) {
      return populateFailoverContext(jobExecution, failoverContext);
   }

   @Override
   protected SingleVmReplicationInfo h4Failover(FailoverContext failoverContext,
         FailoverPlacement failoverPlacement) {

      // The owner is resolved from the context's vApp replication, not from the VM replication.
      String owner = replicationOwner(failoverContext.vappReplication);

      ApiTask<DmReplicationInfo> task;
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         task = manager.migrateDmReplication(
               failoverContext.vmReplication.managerReplicationId,
               new DmPlannedMigrationSettings(vmFailoverSettings.consolidate,
                     false, failoverPlacement, null));
      }

      // Progress step 60 is passed; the manager's recovery info goes to the success handler.
      return nextStep(failoverContext.jobExecution, task, 60,
            result -> onH4FailoverSuccess(failoverContext, result.state.recoveryInfo),
            error -> onH4FailoverError(failoverContext, error));
   }

   @Override
   protected SingleVmReplicationInfo withState(VmReplication vmReplication) {
      return dmReplicationStateProvider.withState(vmReplication);
   }
}
