/*
 * Looks up the destination replicator for the caller's HBR replications at the local site and
 * forwards the bulk independent-disk update to it. The job then waits on the replicator's task.
 * Because the task result is discarded, the job ends with null once that task completes.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Instead of handling a request to resize/modify independent disks on their own, the manager
 * delegates the operation to the replicator and returns a task to the client, that represents this
 * operation.
 */
public class BulkUpdateIndependentDiskJob extends SuspendableJob implements Job<Void> {

   private static final Logger log = LoggerFactory.getLogger(BulkUpdateIndependentDiskJob.class);

   protected final BulkUpdateIndependentDiskRequest bulkSpec;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   public BulkUpdateIndependentDiskJob(BulkUpdateIndependentDiskRequest request) {
      this.bulkSpec = request;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      // The full request is logged only at trace; at debug level just the number of update specs
      // is logged.
      if (log.isTraceEnabled()) {
         log.trace("Handling request to update independent disks: {}", bulkSpec);
      } else {
         log.debug("Handling request to update independent disks for {} replications",
                  bulkSpec.updateSpecs.size());
      }

      // The lookup combines the caller's owner name and admin flag with the local site taken from
      // runtimeConfig.
      ReplicatorInfo destReplicator = replicatorRepo.getDstReplicatorForHbrReplication(currentOwner(), 
              runtimeConfig.localSite(), isAdmin());
      log.debug("Forwarding the request to replicator {}", destReplicator);
      ApiTask<Void> task;

      // The client is closed as soon as the remote task has been started. Waiting happens
      // afterwards through nextStep, keyed by the same replicator's id.
      try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
         task = client.updateIndependentDisk(bulkSpec);
      }

      log.debug("Waiting for {} to finish", task);

      // 99 is the progress value passed for the remote step, and the mapper turns the task's
      // result into null.
      return nextStep(jobExecution, task, destReplicator.id, 99,
               t -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("bulkResizeVmDisk", "inventory", null, true, null);
   }
}
