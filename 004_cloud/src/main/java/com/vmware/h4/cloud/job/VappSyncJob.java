/*
 * Syncs a vApp replication by forking one sync job per child VM replication visible to the current
 * owner, or to any child when the caller is an admin. When there are no children it fails with a
 * not-found error. Otherwise the children run under the fork and their results go to onSuccess.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Syncs a vApp replication by syncing all of its child VM replications.</p>
 */
public class VappSyncJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VappSyncJob.class);

   public VappSyncJob(String replicationId) {
      super(replicationId);
   }

   @Override
   public VappReplicationInfo execute(JobExecution<VappReplicationInfo> context) {
      log.debug("Starting sync vApp {} job", replicationId);
      context.onProgress(5);

      List<VmReplication> replications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());
      List<Job<SingleVmReplicationInfo>> childJobs =
            replications.stream().map(vmRepl -> jobFactory.mkVmSyncReplicationJob(vmRepl.id))
                  .collect(Collectors.toList());
      // Progress reaches 10 before the empty check, so a failing job has already reported it.
      context.onProgress(10);
      if (childJobs.isEmpty()) {
         log.warn("vApp doesn't exist or has no children: {}", replicationId);
         throw new VAppReplicationNotFoundException(replicationId);
      }

      // Children share progress 10 to 99.
      return fork(context, 10, 99, childJobs, (vmJobs) -> onSuccess(context, vmJobs));
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("sync", "vappReplication", replicationId);
   }
}
