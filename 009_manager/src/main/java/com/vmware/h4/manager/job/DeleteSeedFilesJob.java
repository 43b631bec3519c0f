/*
 * Deletes one replication's seed VM files through its destination replicator. The replication is
 * read first using the caller's owner name and admin flag. That read both limits access and
 * supplies the destination replicator id. The remote task is then awaited and yields a null
 * result.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteSeedFilesJob extends SuspendableJob implements Job<Void> {

   private static final Logger log = LoggerFactory.getLogger(DeleteSeedFilesJob.class);

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected ReplicationRepo replicationRepo;

   protected final String replicationId;
   protected final String vcId;
   protected final String vmId;

   public DeleteSeedFilesJob(String replicationId, String vcId, String vmId) {
      this.replicationId = replicationId;
      this.vcId = vcId;
      this.vmId = vmId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Delete seed vm files for replication {}", replicationId);

      // If the replication does not exist or the caller is not allowed to see it, the job ends
      // with ReplicationNotFoundException before any replicator is contacted.
      ReplicationInfo replicationInfo = replicationRepo
               .getReplication(replicationId, currentOwner(), isAdmin())
               .orElseThrow(() -> new ReplicationNotFoundException(replicationId));

      UUID destinationReplicatorId = replicationInfo.settings.destinationLocation.replicatorId;
      ApiTask<Void> replicatorTask;

      try (ReplicatorClient client = replicatorConnector.acquire(destinationReplicatorId)) {
         // vcId and vmId come from the constructor rather than from the replication just read, and
         // the caller's owner name is passed along to the replicator.
         replicatorTask = client.deleteSeedVmFiles(replicationId, vcId, vmId, currentOwner());
      }

      return nextStep(jobExecution, replicatorTask, destinationReplicatorId, 99, result -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("deleteSeedFiles", "replication", replicationId);
   }

}
