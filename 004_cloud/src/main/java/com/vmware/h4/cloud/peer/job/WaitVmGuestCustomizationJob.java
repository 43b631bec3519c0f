/*
 * Waits for guest customization on a VM to finish and returns the resulting status. execute reads
 * the VM, records its name on the job's workflow entry, and returns GC_PENDING at once when guest
 * customization is not enabled. Otherwise checkStatus reads the current status through an admin
 * client and returns it if finished, or hands the wait to VcloudVmGCStatusMonitor. vmName is set
 * in execute and read in checkStatus, so checkStatus reports a null name if called first.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.cloud.model.VmGCStatus;
import com.vmware.h4.cloud.vcloud.inventory.VcloudVmGCStatusMonitor;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.GuestCustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class WaitVmGuestCustomizationJob extends C4BaseJob implements Job<VmGCStatus> {
   
   private static final Logger log = LoggerFactory.getLogger(WaitVmGuestCustomizationJob.class);
   
   protected final String vmId;
   protected String vmName;
   
   /**
    * Default 300000 ms is five minutes; in this file the value only appears in the debug log
    * before waiting.
    */
   @Value("${vcd.gc.timeout:300000}")
   protected long gcWaitTimeout;
   
   @Autowired
   protected TaskRepo taskRepo;
   @Autowired
   protected VcloudVmGCStatusMonitor gcStatusMonitor;
   
   
   public WaitVmGuestCustomizationJob(String vmId) {
      this.vmId = vmId;
   }
   
   @Override
   public VmGCStatus execute(JobExecution<VmGCStatus> jobExecution) {
      log.debug("Checking if Guest Customization is enabled for VM {}", vmId);
      jobExecution.onProgress(1);
      
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         VmType vm = vcloud.getVm(vmId);
         vmName = vm.getName();
         // The resource id from getWorkflowInfo is vmId, so the workflow entry for this VM gets
         // its readable name.
         taskRepo.updateWorkflowResourceName(getWorkflowInfo().resourceId, vmName);
         
         GuestCustomizationSectionType gcSection = vcloud.getGuestCustomizationSection(vmId);
         
         if (!gcSection.isEnabled()) {
            log.debug("Guest Customization not enabled. Skipping wait.");
            // Disabled customization returns GC_PENDING without any wait or status query.
            return new VmGCStatus(vmId, vmName, VmGCStatus.GCStatus.GC_PENDING);
         }
      }

      log.debug("Waiting Guest Customization to complete for {} ms", gcWaitTimeout);
      jobExecution.onProgress(3);

      return checkStatus(jobExecution);
   }
   
   protected VmGCStatus checkStatus(JobExecution<VmGCStatus> jobExecution) {
      
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         // Enum.valueOf throws IllegalArgumentException when the returned status string names no
         // GCStatus constant, and NullPointerException when it is null.
         VmGCStatus.GCStatus gcStatus = VmGCStatus.GCStatus.valueOf(vcloud.getGuestCustomizationStatus(vmId).getGuestCustStatus());
         
         if (gcStatus.isFinished()) {
            return new VmGCStatus(vmId, vmName, gcStatus);
         }

         // The admin client stays open until the monitor returns, because the call is inside the
         // try block; errors from the wait are handed to jobExecution.onFail.
         return gcStatusMonitor.wait(jobExecution, vmId, status -> new VmGCStatus(vmId, vmName, status),
                                     err -> jobExecution.onFail(err));
      }
   }
   
   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("__private_waitGuestCustomization", "VcdVm", vmId, true, null);
   }

}
