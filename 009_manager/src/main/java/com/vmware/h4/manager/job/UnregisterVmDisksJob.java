/*
 * Unconfigures the disks of an inventory VM on one replicator. It asks the repository for any
 * online replicator owned by the current owner at the VM's site, and starts the remote operation
 * through a short-lived client. It then suspends until the remote task finishes, which ends
 * progress at 99 with a null result.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnregisterVmDisksJob extends SuspendableJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(UnregisterVmDisksJob.class);

   protected final InventoryVm vm;

   public UnregisterVmDisksJob(InventoryVm vm) {
      this.vm = vm;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Unregistering disks of inventory vm {}", vm);
      // The admin flag is passed along, so the repository's choice depends on whether the caller
      // is an admin.
      ReplicatorInfo replicator = replicatorRepo.findAnyOnlineReplicator(
            currentOwner(), vm.site, isAdmin());

      ApiTask<Void> replicatorTask;
      // Only the returned task handle outlives the client; waiting happens through the monitor set
      // up in nextStep.
      try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
         replicatorTask = client.inventoryVmUnconfigureDisks(vm.vcId, vm.vmId);
      };
      // The remote task drives progress up to 99. Its result is ignored, and the job ends with
      // null.
      return nextStep(jobExecution, replicatorTask, replicator.id, 99, result -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("unregisterInventoryVmDisks", "inventory", vm.vmId);
   }
}
