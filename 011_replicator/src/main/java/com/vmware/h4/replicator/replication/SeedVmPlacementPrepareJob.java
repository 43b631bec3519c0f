/*
 * Gathers where a powered-off VM's files, disks and networks sit, then removes its snapshots and
 * consolidates its disks so it can seed a replication. execute checks the power state, reads
 * storage-policy compliance, builds disk placements and NIC-to-network mappings from the VM
 * hardware, and packs datastore, folder, parent, resource pool and host into a PlacementInfo. It
 * starts a remove-all-snapshots task and hands a continuation to waitForVcTaskAndResume, which
 * leads into consolidateSeedDisks. That method starts a consolidate-disks task and resumes with
 * the same PlacementInfo. Each phase acquires its own connection from vcConnector for vcId.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToDetermineVmHostException;
import com.vmware.h4.replicator.api.exceptions.vim.InvalidVmPowerStateFault;
import com.vmware.h4.replicator.api.replication.destination.DeviceNetworkMapping;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.SnapshotFault;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SeedVmPlacementPrepareJob extends SuspendableJob<PlacementInfo> {
   @Autowired
   protected SourceReplicationRepo replicationRepo;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected DatastoreHelper datastoreHelper;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected VirtualDiskHelper diskHelper;

   @Autowired
   protected PbmService pbmService;

   /**
    * vcId selects which VC connection to acquire. vmId is the VM managed object id, used for every
    * VirtualMachine stub and as the workflow target.
    */
   protected final String vcId;

   protected final String vmId;

   public SeedVmPlacementPrepareJob(String vcId, String vmId) {
      this.vcId = vcId;
      this.vmId = vmId;
   }

   @Override
   public PlacementInfo execute(JobExecution<PlacementInfo> jobExecution) {
      // Progress goes 0, 15 and 20 here, then 30 and 99 are passed to the task-wait helper.
      jobExecution.onProgress(0);

      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         // Any state other than poweredOff is rejected before anything is changed. For example, a
         // suspended VM throws InvalidVmPowerStateFault("suspended", "poweredOff").
         if (!vm.getRuntime().powerState.equals(VirtualMachine.PowerState.poweredOff)) {
            throw new InvalidVmPowerStateFault(vm.getRuntime().powerState.name(),
               VirtualMachine.PowerState.poweredOff.name());
         }
         ComplianceResult[] complianceResults = pbmService.getRollupComplianceResults(vcId, vmId);
         jobExecution.touch();
         String vmStorageProfileId = pbmService.filterVmStorageProfileId(complianceResults);
         // The map is keyed by the disk key as a string, which is how toDiskPlacement looks up
         // each disk's profile.
         Map<String, String> diskIdToStorageProfileId = pbmService.filterDiskStorageProfileIds(complianceResults);
         jobExecution.onProgress(15);

         final ConfigInfo config = vm.getConfig();
         final String vmPath = config.getFiles().getVmPathName();
         final String folder = datastoreHelper.getFolderFromPath(vmPath);
         List<DiskPlacement> diskPlacementInfo = new ArrayList<>();
         List<DeviceNetworkMapping> deviceNetworkMappings = new ArrayList<>();

         // If hardware or its device list is absent, both lists stay empty and placement continues
         // without disks or NIC mappings.
         if (config != null && config.getHardware() != null && config.getHardware().getDevice() != null) {
            // Every VirtualDisk device becomes one DiskPlacement; other device types are skipped.
            diskPlacementInfo
               .addAll(
                  Arrays.stream(config.getHardware().getDevice())
                     .filter(device -> device instanceof VirtualDisk)
                     .map(device -> (VirtualDisk)device)
                     .map(device -> toDiskPlacement(device, diskIdToStorageProfileId))
                     .collect(Collectors.toList())
               );

            // Opaque networks are recognised by their managed object id prefix
            Map<String, String> opaqueNetworkIdToMoIdMap = Arrays
               .stream(vm.getNetwork())
               .map(n -> n.getValue())
               .filter(moId -> moId.startsWith("network-o"))
               .collect(Collectors.toMap(
                     moId -> vcConn.createStub(OpaqueNetwork.class, moId).getSummary().getOpaqueNetworkId(),
                     Function.identity()
               ));

            // NIC mappings depend on the opaque-network map built just above. NICs whose backing
            // yields no network id map to null and are dropped by the filter.
            deviceNetworkMappings = Arrays
               .stream(config.getHardware().getDevice())
               .filter(device -> device instanceof VirtualEthernetCard)
               .map(device -> (VirtualEthernetCard)device)
               .map(device -> toDeviceNetworkMapping(device, opaqueNetworkIdToMoIdMap))
               .filter(mapping -> mapping != null)
               .collect(Collectors.toList());
         }

         // The current host is required for the failover placement, so a VM with no host aborts
         // the job here.
         ManagedObjectReference hostRef = vm.getRuntime().getHost();
         if(hostRef == null) {
            throw new FailedToDetermineVmHostException();
         }

         // Replication keeps the VM where it is: the vmx datastore, the folder of the vmx path,
         // the same VC and the VM-level storage profile.
         ReplicationPlacement replicationPlacement = new ReplicationPlacement(
            datastoreHelper.getVmxDatastore(vcConn, vm),
            folder,
            vcId,
            diskPlacementInfo,
            false,
            vmStorageProfileId
         );

         // Failover reuses the VM's parent folder, resource pool and host managed object ids, plus
         // the NIC mappings. The remaining slots are left null.
         FailoverPlacement failoverPlacement = new FailoverPlacement(
               vm.getParent().getValue(),
               null,
               vm.getResourcePool().getValue(),
               null,
               hostRef.getValue(),
               null,
               new NetworkMappings(
                  null,
                  null,
                  deviceNetworkMappings
               ),
               null
         );

         jobExecution.onProgress(20);
         ManagedObjectReference taskRef;
         try {
            // Passing false asks vSphere not to consolidate while removing snapshots;
            // consolidation runs as its own task afterwards.
            taskRef = vm.removeAllSnapshots(false);
         } catch (TaskInProgress | InvalidState | SnapshotFault e) {
            // The checked VIM faults are converted and rethrown so the job fails with the
            // converted exception.
            throw exceptionConverter.convert(e);
         }

         // Once the snapshot task completes, with 30 as the progress value, the continuation
         // builds the PlacementInfo and moves on to disk consolidation.
         return waitForVcTaskAndResume(taskRef, jobExecution, 30, vcConn.getSettings(), unused ->
            consolidateSeedDisks(jobExecution, new PlacementInfo(replicationPlacement, failoverPlacement))
         );
      }
   }

  /**
   * Second phase: it acquires a fresh connection and stub by vcId and vmId rather than reusing
   * objects from execute.
   */
  protected PlacementInfo consolidateSeedDisks(JobExecution<PlacementInfo> jobExecution, PlacementInfo placementInfo) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         ManagedObjectReference taskRef;
         try {
            taskRef = vm.consolidateDisks();
         } catch (FileFault | InvalidState | VmConfigFault | TaskInProgress e) {
            throw exceptionConverter.convert(e);
         }

         // After the consolidate task, with 99 as the progress value, the placement built earlier
         // is returned unchanged as the job result.
         return waitForVcTaskAndResume(taskRef, jobExecution, 99, vcConn.getSettings(), unused ->
               placementInfo
         );
      }
   }

   /**
    * Looks up the profile by the disk key as text. For example, disk key 2000 looks up "2000", and
    * a missing entry leaves the profile null. Path and datastore come from diskHelper.
    */
   protected DiskPlacement toDiskPlacement(VirtualDisk disk, Map<String, String> diskIdToStorageProfileId) {
      String storageProfileId = diskIdToStorageProfileId.get(String.valueOf(disk.key));
      String diskPath = diskHelper.getDiskPath(disk);
      String datastoreId = diskHelper.getDatastoreId(disk);
      return new DiskPlacement(
         disk.key,
         datastoreId,
         diskPath,
         true,
         storageProfileId,
         null
      );
   }

   /**
    * Names the workflow "prepareSeedVmPlacement" in the "inventory" category, tied to vmId.
    */
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("prepareSeedVmPlacement", "inventory", vmId);
   }

   /**
    * Resolves a NIC's network id from its backing. A standard network gives the network moId and a
    * distributed port gives its portgroup key. An opaque network is mapped back to its moId
    * through the map, and null is returned when the backing is another type or the opaque id is
    * not in the map.
    */
   protected static DeviceNetworkMapping toDeviceNetworkMapping(VirtualEthernetCard nic,
                                                                Map<String, String> opaqueNetworkIdToMoIdMap) {
      String networkId = null;
      if (nic.getBacking() instanceof VirtualEthernetCard.NetworkBackingInfo) {
         networkId = ((VirtualEthernetCard.NetworkBackingInfo)nic.getBacking()).getNetwork().getValue();
      } else if (nic.getBacking() instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         networkId = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo)nic.getBacking()).getPort().getPortgroupKey();
      } else if (nic.getBacking() instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         networkId = opaqueNetworkIdToMoIdMap.get(((VirtualEthernetCard.OpaqueNetworkBackingInfo)nic.getBacking()).getOpaqueNetworkId());
      }
      if (networkId != null) {
         return new DeviceNetworkMapping(nic.getKey(), networkId, null);
      } else {
         return null;
      }
   }
}
