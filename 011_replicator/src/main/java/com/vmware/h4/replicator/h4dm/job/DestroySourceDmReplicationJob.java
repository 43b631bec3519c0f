/*
 * Deletes a source data-mover replication after running a sync clean-up child job over the 0 to
 * 80% progress range. Any clean-up failure is logged and recorded as a job warning. The job then
 * resumes and deletes the record, so deletion happens on both the success and failure paths.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.exception.SyncCleanupFailedException;
import com.vmware.h4.replicator.h4dm.SourceDmReplicationRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DestroySourceDmReplicationJob extends BaseDmReplicationJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(DestroySourceDmReplicationJob.class);

   @Autowired protected SourceDmReplicationRepo replicationRepo;

   protected final String replicationId;

   public DestroySourceDmReplicationJob(String replicationId) {
      this.replicationId = replicationId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Destroying source replication {}", replicationId);
      return childJob(jobFactory.mkCleanupSyncSourceJob(replicationId), jobExecution, 0, 80,
            e -> {
               log.warn("Sync clean-up for replication {} has failed", replicationId, e);
               jobExecution.onWarning(new SyncCleanupFailedException(replicationId), e);
               // Resuming lets the delete run even though the child job failed.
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
      return new WorkflowInfo("destroySource", "dmReplication", replicationId);
   }
}
