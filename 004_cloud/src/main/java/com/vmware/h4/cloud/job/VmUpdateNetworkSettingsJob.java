/*
 * Updates a VM replication's network settings and returns the stored result. It loads the
 * replication and rejects it when no destination VDC is set. It then fetches that VDC's info and
 * network provider type, and hands both to the repository together with the new settings. Progress
 * is reported at 0, 25, 40, 50 and 75 as each step finishes.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmUpdateNetworkSettingsJob extends C4BaseVmReplicationJob implements Job<VmReplicationNetworkSettings> {
   private static final Logger log = LoggerFactory.getLogger(VmUpdateNetworkSettingsJob.class);

   /**
    * The requested settings, logged and passed unchanged to the repository; they are never
    * returned directly.
    */
   private final VmReplicationNetworkSettings networkSettings;

   public VmUpdateNetworkSettingsJob(String replicationId, VmReplicationNetworkSettings networkSettings) {
      super(replicationId);
      this.networkSettings = networkSettings;
   }

   @Override
   public VmReplicationNetworkSettings execute(JobExecution<VmReplicationNetworkSettings> jobExecution) {
      log.debug("Updating network settings for VM replication: {} with settings: {}", replicationId, networkSettings);
      jobExecution.onProgress(0);
      VmReplication vm = vmReplication(replicationId);
      jobExecution.onProgress(25);
      // A replication without a destination VDC has no networks to check the settings against, so
      // it is refused as bad input naming replicationId.
      if (vm.destinationInfo.vdcId == null) {
         throw new BadUserInput("replicationId", replicationId);
      }
      VdcInfo vdcInfo = getVdcInfo(vm.destinationInfo.vdcId, true);
      jobExecution.onProgress(40);
      String networkProviderType = vcloudInventoryService.getVdcsNetworkProviderAdmin(vm.destinationInfo.vdcId);
      jobExecution.onProgress(50);
      // The VDC's networks and provider type are passed along so the repository can apply the
      // settings against that destination.
      vmReplicationRepo.updateNetworkSettings(replicationId, networkSettings, vdcInfo.networks, networkProviderType);
      jobExecution.onProgress(75);
      // Reads the settings back rather than echoing networkSettings, so the caller sees what the
      // repository actually stored.
      return vmReplicationRepo.getNetworkSettings(replicationId);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(
            "updateNetworkSettings",
            "vmReplication",
            replicationId);
   }
}
