/*
 * Deletes a destination data-mover replication after a sync clean-up child job, which covers the 0
 * to 80% progress range. The record is deleted whether clean-up succeeds or fails. An
 * AlreadyRecoveredException from clean-up is only logged at debug level, while other failures are
 * also reported as job warnings.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.h4dm.exception.SyncCleanupFailedException;
import com.vmware.h4.replicator.h4dm.DestinationDmReplicationRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DestroyDestinationDmReplicationJob extends BaseDmReplicationJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(DestroyDestinationDmReplicationJob.class);

   @Autowired protected DestinationDmReplicationRepo replicationRepo;

   protected final String replicationId;

   public DestroyDestinationDmReplicationJob(String replicationId) {
      this.replicationId = replicationId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Destroying destination replication {}", replicationId);
      return childJob(jobFactory.mkCleanupSyncDestinationJob(replicationId, true), jobExecution,
            0, 80, e -> {
               // AlreadyRecoveredException is accepted here and produces no warning.
               if (e instanceof AlreadyRecoveredException) {
                  log.debug("Replication {} is already recovered.", replicationId);
               } else {
                  log.warn("Sync clean-up for replication {} has failed", replicationId, e);
                  jobExecution.onWarning(new SyncCleanupFailedException(replicationId), e);
               }
               // After a failed child job the execution is resumed so the delete still runs.
               jobEngine.resume(jobExecution, je -> deleteReplication());
            }, res -> deleteReplication());
   }

   /**
    * Returns null to satisfy the Void result type of the job.
    */
   protected Void deleteReplication() {
      replicationRepo.delete(replicationId);
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("destroyDestination", "dmReplication", replicationId);
   }
}
