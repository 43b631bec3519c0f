/*
 * Changes the storage profile of a recovered vApp by creating one child job per VM replication in
 * that vApp replication and running them as a fork. VM replications are looked up for the current
 * owner, with admin status taken into account. The fork covers progress 10 to 90, and the job
 * fails with a storage-policy error if any child fails.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.exceptions.FailedToChangeStoragePolicyException;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RecoveredVappStorageProfileJob extends C4BaseJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(RecoveredVappStorageProfileJob.class);

   protected final String vappReplicationId;
   protected final String storageProfileId;

   @Autowired
   protected VmReplicationRepo vmReplicationRepo;

   public RecoveredVappStorageProfileJob(String vappReplicationId,
                                         String storageProfileId) {
      this.vappReplicationId = vappReplicationId;
      this.storageProfileId = storageProfileId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {

      log.info("Changing storage profile for vApp replication '{}'", vappReplicationId);
      jobExecution.onProgress(10);

      // Passing the current owner and the admin flag limits which VM replications are found. A
      // vApp hidden from this caller looks the same as an empty one.
      List<VmReplication> vmReplications =
         vmReplicationRepo.findByVappReplicationId(vappReplicationId, currentOwner(), securityHolder.isAdmin());

      List<Job<Void>> childJobs = vmReplications.stream()
         .map(vmReplication ->
            jobFactory.mkRecoveredVmStorageProfileJob(
               vmReplication.id, vmReplication.recoveredVmId, storageProfileId))
         .collect(Collectors.toList());

      // With no VM replications there is nothing to fork, so the job fails with a generic server
      // error.
      if (childJobs.isEmpty()) {
         log.warn("vApp doesn't exist or has no children: {}", vappReplicationId);
         throw new GenericServerException();
      }

      // The children's progress maps onto the 10–90 range of this job. The last lambda returns
      // null as the result when the fork succeeds.
      return fork(jobExecution, 10.0, 90.0, childJobs,
         (parentExecution, succeededTasks, failedTasks) -> {
            // Only this storage-policy exception is reported; the lists of succeeded and failed
            // tasks are not inspected.
            jobExecution.onFail(new FailedToChangeStoragePolicyException(storageProfileId));
         },
         _v -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("changeStorageProfile", "vappReplication", vappReplicationId);
   }
}
