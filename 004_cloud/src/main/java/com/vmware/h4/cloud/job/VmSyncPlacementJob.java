/*
 * Reuses the storage-profile job flow with a null profile, but its override never changes any
 * profile. It reports half progress and returns the reservation result for the replica VM. Its
 * workflow is a private vmReplication workflow keyed by the replication id.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

public class VmSyncPlacementJob extends VmStorageProfileJob {

   public VmSyncPlacementJob(String replicationId) {
      super(replicationId, null);
   }

   /**
    * The newStorageProfile argument is ignored, so only placement is resynced, through
    * getRtVmReservationResult.
    */
   @Override
   protected SingleVmReplicationInfo updateRtVmStorageProfile(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                              VmReplication replication,
                                                              StorageProfileSettings newStorageProfile) {
      jobExecution.onProgress(50);
      return getRtVmReservationResult(jobExecution, replication);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(
            "__private_vmSyncPlacement",
            "vmReplication",
            replicationId,
            true,
            null);
   }
}
