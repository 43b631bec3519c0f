package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies storage policies specified in the {@link #vappStorageProfileSettings} to vApp child VMs.
 */
public class VappStorageProfileJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VappStorageProfileJob.class);

   /**
    * Storage profile settings of the child VMs.
    */
   public final VappStorageProfileSettings vappStorageProfileSettings;

   /**
    * @param replicationId ID of the vApp replication.
    * @param vappStorageProfileSettings vApp profile spec containing VM profiles.
    */
   public VappStorageProfileJob(String replicationId, VappStorageProfileSettings vappStorageProfileSettings) {
      super(replicationId);
      // A null settings argument becomes an empty map, which resolveVmStorageSettings treats like
      // no settings at all.
      this.vappStorageProfileSettings = vappStorageProfileSettings != null
            ? vappStorageProfileSettings
            : new VappStorageProfileSettings(Collections.emptyMap());
   }

   @Override
   public VappReplicationInfo execute(JobExecution<VappReplicationInfo> context) {
      context.onProgress(0);

      List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());

      // Progress 5 after loading the children; the forked children share 10 to 99.
      context.onProgress(5);

      List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
            .map(vmRepl -> jobFactory.mkVmStorageProfileJob(vmRepl.id, resolveVmStorageSettings(vmRepl)))
            .collect(Collectors.toList());

      // No visible children fails the job rather than completing with nothing applied.
      if (childJobs.isEmpty()) {
         log.warn("vApp doesn't exist or has no children: {}", replicationId);
         throw new VAppReplicationNotFoundException(replicationId);
      }

      return fork(context, 10, 99, childJobs, (vmJobs) -> onSuccess(context, vmJobs));
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("applyStorageProfile", "vappReplication", replicationId);
   }

   /**
    * Resolves VM replication storage settings by the replication id, falling back to the VM id.
    */
   private StorageProfileSettings resolveVmStorageSettings(VmReplication vmReplication) {
      // With no settings given, every child gets StorageProfileSettings(null, null).
      boolean reapply = vappStorageProfileSettings.storageProfileSettings == null
            || vappStorageProfileSettings.storageProfileSettings.isEmpty();
      if (reapply) {
         return new StorageProfileSettings(null, null);
      }

      // An entry keyed by this job's replicationId applies to every child VM, ahead of any entry
      // for the child's VM replication id or VM id.
      StorageProfileSettings profileSettingsV46 = vappStorageProfileSettings.storageProfileSettings.get(replicationId);
      if (profileSettingsV46 != null) {
         return profileSettingsV46;
      }

      StorageProfileSettings vmReplicationSettings = vappStorageProfileSettings.storageProfileSettings.get(vmReplication.id);
      if (vmReplicationSettings != null) {
         return vmReplicationSettings;
      }

      // otherwise look the settings up by the VM id
      return vappStorageProfileSettings.storageProfileSettings.get(vmReplication.vmId);
   }

}
