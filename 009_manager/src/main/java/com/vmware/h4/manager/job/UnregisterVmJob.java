/*
 * Unregisters an inventory VM from its site through one online replicator. It lists the online
 * replicators for the current owner and the VM's site, and fails before any remote call if none is
 * found. With several candidates it picks one at random. It starts the unregister operation
 * through a short-lived client, then suspends until the remote task completes, ending at progress
 * 99 with a null result.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.FailedToDetermineReplicatorException;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnregisterVmJob extends SuspendableJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(UnregisterVmJob.class);
   /**
    * One Random is shared by all instances and used only to spread jobs over the candidate
    * replicators.
    */
   private static final Random random = new Random();

   protected final InventoryVm request;

   public UnregisterVmJob(InventoryVm request) {
      this.request = request;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Unregistering inventory vm {}", request);
      List<ReplicatorInfo> replicators = replicatorRepo.findOnlineReplicatorsByOwnerAndSite(
            currentOwner(), request.site, isAdmin());
      // An empty list ends the job with FailedToDetermineReplicatorException naming the site;
      // nothing remote is started.
      if (replicators.isEmpty()) {
         log.debug("Unable to find suitable replicators from owner {} for site {}", currentOwner(), request.site);
         throw new FailedToDetermineReplicatorException(request.site);
      }
      // pick a random replicator when several are online
      ReplicatorInfo replicator = (replicators.size() > 1) ? replicators.get(random.nextInt(replicators.size())) : replicators.get(0);
      ApiTask<Void> replicatorTask;
      try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
         replicatorTask = client.inventoryVmUnregister(request.vcId, request.vmId);
      };
      // Progress runs up to 99 while waiting on the remote task, and its result is ignored.
      return nextStep(jobExecution, replicatorTask, replicator.id, 99, result -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("unregisterInventoryVm", "inventory", request.vmId);
   }
}
