/*
 * Sets up the source side of a data-mover replication. Under the onprem profile it first validates
 * the token for the VM, then loads the VM from inventory, checks the excluded disk keys, persists
 * the replication and turns on changed block tracking. Progress is reported at 20, 40 and 55, and
 * at 95 once the reconfigure task finishes. The job returns the VM info read before any
 * reconfiguration.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.exception.FailedToEnableCbtException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.h4dm.SourceDmReplicationRepo;
import com.vmware.h4.replicator.services.onprem.OnPremTokenManager;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

@Slf4j
public class SetupSourceDmReplicationJob extends BaseDmReplicationJob<VmInfo> {

   @Autowired protected Environment environment;
   /**
    * This bean is optional and is used only when the onprem profile is active.
    */
   @Autowired(required = false)
   protected OnPremTokenManager tokenManager;
   @Autowired protected SourceDmReplicationRepo sourceRepo;
   @Autowired protected VcInventoryService inventoryService;
   @Autowired protected VcConnector vcConnector;

   protected final String replicationId;
   protected final SourceDmReplicationSettings settings;
   protected final Optional<String> token;

   public SetupSourceDmReplicationJob(SourceDmReplicationSettings settings, Optional<String> token) {
      this.replicationId = settings.replicationId;
      this.settings = settings;
      this.token = token;
   }

   @Override
   public VmInfo execute(JobExecution<VmInfo> jobExecution) {
      log.debug("Configuring source replication with settings {}", settings);

      validateCloudPolicy();

      jobExecution.onProgress(20);


      VmInfo sourceVm = inventoryService.getVm(settings.vcId, settings.vmId);
      log.debug("Discovered source vm - {}", sourceVm);

      jobExecution.onProgress(40);

      // Excluded disks are checked before anything is persisted, so bad keys leave no replication
      // record.
      validateExcludedDisks(sourceVm.disks, settings.excludedDiskKeys);

      // The persisted record supplies the vCenter and VM ids that enableCbt uses.
      SourceDmReplicationInfo replicationInfo = sourceRepo.add(settings, managerId());
      log.debug("Persisted source replication {}", replicationInfo);

      jobExecution.onProgress(55);

      return enableCbt(jobExecution, replicationInfo, sourceVm);
   }

   protected void validateCloudPolicy() {
      if(environment.acceptsProfiles(Profiles.of("onprem"))) {
         tokenManager.validateSourceToken(token, settings.vcId, settings.vmId);
      }
   }

   /**
    * Every excluded key must be a disk key of the VM, and an empty list passes. For example, with
    * disk keys {2000, 2001}, the list [2001] passes but [2002] raises BadUserInput naming
    * excludedDiskKeys.
    */
   protected void validateExcludedDisks(List<DiskInfo> vmDisks, List<Integer> excludedDiskKeys) {
      Set<Integer> vmDiskKeys = vmDisks.stream().map(disk -> disk.diskKey).collect(Collectors.toSet());
      if (excludedDiskKeys.stream().anyMatch(key -> !vmDiskKeys.contains(key))) {
         throw new BadUserInput("excludedDiskKeys", excludedDiskKeys.toString());
      }
   }

   /**
    * If change tracking is already on, the VM info is returned at once with no task and progress
    * stays at 55. Otherwise it reconfigures the VM and waits for the task.
    */
   protected VmInfo enableCbt(JobExecution<VmInfo> jobExecution, SourceDmReplicationInfo replicationInfo, VmInfo sourceVm) {
      ManagedObjectReference task;
      VlsiSettings vlsiSettings;
      try (VcConnection vcConn = vcConnector.acquireLatest(replicationInfo.vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, replicationInfo.vmId);
         ConfigInfo config = vm.getConfig();
         boolean isCbtEnabled = false;
         if (config != null) {
            // A null flag or a null config counts as disabled, which leads to a reconfigure.
            isCbtEnabled = ObjectUtil.firstNonNull(config.getChangeTrackingEnabled(), false);
         }
         if (isCbtEnabled) {
            log.debug("Change tracking is already enabled for vm {}", replicationInfo.vmId);
            return sourceVm;
         }

         log.debug("Enabling change tracking for vm {}", replicationInfo.vmId);
         ConfigSpec spec = new ConfigSpec();
         spec.setChangeTrackingEnabled(true);
         // The spec sets only change tracking, so no other setting is changed.
         task = vm.reconfigure(spec);
         vlsiSettings = vcConn.getSettings();
      } catch (VimFault ex) {
         log.error("Failed to enable CBT for vm {}", replicationInfo.vmId);
         throw new FailedToEnableCbtException(replicationInfo.vmId);
      }
      // The task result is ignored; the job resumes at 95% and returns the VM info read earlier.
      return waitForVcTaskAndResume(task, jobExecution, 95, vlsiSettings, unused -> sourceVm);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(
              "setupSource",
              "dmReplication",
              replicationId);
   }
}
