/*
 * Prunes one instance of a VM replication through the manager service. It loads the replication,
 * checks that it has a manager-side id, and asks the manager, through a client acquired for the
 * replication's owner, to prune the instance. The resulting manager task is handed to nextStep,
 * which continues to finishJob with a progress target of 100.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PruneInstanceJob extends C4BaseVmReplicationJob implements Job<Void>, JobListener<Void> {
   private static final Logger log = LoggerFactory.getLogger(PruneInstanceJob.class);

   @Autowired
   protected ManagerConnector managerConnector;

   /**
    * Set during execute and read later by finishJob for its log message.
    */
   private VmReplication vmReplication;
   private String instanceId;

   public PruneInstanceJob(String replicationId, String instanceId) {
      super(replicationId);
      this.instanceId = instanceId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Pruning instance {} of replication {}", instanceId, replicationId);
      jobExecution.onProgress(0);

      vmReplication = vmReplication(replicationId);
      // Without a manager replication id there is nothing to prune on the manager side, so the job
      // fails with a not-found error before any client is acquired.
      if (vmReplication.managerReplicationId == null) {
         log.error("Attempt to prune instance of a non-existent manager replication: {}:", replicationId);
         throw new VmReplicationNotFoundException(replicationId);
      }
      String owner = replicationOwner(vmReplication);

      ApiTask<Void> pruneInstanceTask;
      // The client is closed once the prune request returns its task; the task itself is followed
      // afterwards through nextStep.
      try (ManagerClient client = managerConnector.acquire(owner)) {
         pruneInstanceTask = client.pruneInstance(vmReplication.managerReplicationId, instanceId);
      }

      return nextStep(jobExecution, pruneInstanceTask, 100, _v -> finishJob());
   }

   protected Void finishJob() {
      log.info("Successfully pruned instance {} of replication {}", instanceId, vmReplication.id);
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("pruneInstance", "vmReplication", replicationId);
   }
   
}
