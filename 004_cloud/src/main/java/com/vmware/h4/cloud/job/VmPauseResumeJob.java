/*
 * Pauses or resumes one VM replication through the manager that owns it, choosing between the two
 * with a flag fixed at construction. execute reports 10% progress, starts the manager task,
 * reports 20%, and then waits for the task through nextStep up to 90%. On success the manager's
 * replication info is turned into a SingleVmReplicationInfo. On failure the error is mapped to a
 * source-VM-deleted error or to a pause- or resume-specific error.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.SourceVmDeletedException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.FailedToPauseReplicationException;
import com.vmware.h4.replicator.api.exceptions.FailedToResumeReplicationException;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmPauseResumeJob extends C4BaseVmReplicationJob implements Job<SingleVmReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VmPauseResumeJob.class);

   /**
    * This flag selects the manager call, the log wording, the failure exception and the workflow
    * name.
    */
   private final boolean isPause;

   public VmPauseResumeJob(String replicationId, boolean isPause) {
      super(replicationId);
      this.isPause = isPause;
   }

   @Override
   public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.debug("{} replication {}", isPause ? "Pausing" : "Resuming", replicationId);

      jobExecution.onProgress(10);

      VmReplication replication = vmReplication(replicationId);
      String h4ReplicationId = replication.managerReplicationId;

      String owner = replicationOwner(replication);
      // The manager is acquired as the replication's owner, so the call runs in that owner's
      // context.
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         ApiTask<ReplicationInfo> task;

         if (isPause) {
            task = manager.pauseReplication(h4ReplicationId);
         } else {
            task = manager.resumeReplication(h4ReplicationId);
         }

         log.debug("Waiting for H4 Manager {} replication task {}", isPause ? "pause" : "resume", task);
         jobExecution.onProgress(20);

         return nextStep(jobExecution, task, 90, result -> replicationPaused(result), error -> {
            // A deleted source VM is reported with the VM id whether pausing or resuming; every
            // other error is wrapped with the replication id in an exception specific to the
            // operation.
            if (error instanceof SourceVmDeletedException) {
               jobExecution.onFail(new SourceVmDeletedException(replication.vmId));
            } else if (isPause) {
               jobExecution.onFail(new FailedToPauseReplicationException(replicationId, error));
            } else {
               jobExecution.onFail(new FailedToResumeReplicationException(replicationId, error));
            }
         });
      }
   }

   /**
    * Despite its name, this handles both pause and resume results.
    */
   private SingleVmReplicationInfo replicationPaused(ReplicationInfo replicationInfo) {
      log.debug("Successfully {} replication {}", isPause ? "paused" : "resumed", replicationInfo);
      return singleVmReplicationInfo(replicationId, replicationInfo);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(isPause ? "pause" : "resume", "vmReplication", replicationId);
   }
}
