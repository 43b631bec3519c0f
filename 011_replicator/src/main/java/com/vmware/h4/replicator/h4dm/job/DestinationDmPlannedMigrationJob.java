/*
 * Performs the destination side of a planned migration for one data-mover replication. The
 * replicated VMX is sanitized through the data mover, then registered as a new VM or reloaded into
 * an existing shadow VM, and after that customized, network-mapped, consolidated and powered on.
 * execute does the setup and continues in registerVm once the sanitize task succeeds, and
 * registerVm hands the registered VM to postVmRegistration. The recovery state is set to
 * IN_PROGRESS at the start, and onFail sets it back to NOT_STARTED. In the post-registration
 * steps, errors caught by each step's handler become job warnings instead of job failures.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToConsolidateVmDisksException;
import com.vmware.h4.replicator.api.exceptions.FailedToMapNetworksException;
import com.vmware.h4.replicator.api.exceptions.FailedToPowerOnVmException;
import com.vmware.h4.replicator.api.exceptions.VirtualHardwareCustomizationException;
import com.vmware.h4.replicator.api.h4dm.DestinationDmRecoverySettings;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.h4dm.DestinationDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;
import com.vmware.h4.replicator.model.RegisteredVmInfo;
import com.vmware.h4.replicator.replication.util.FailoverAuthManagerUtils;
import com.vmware.h4.replicator.replication.util.NetworkMapper;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.replication.util.RegisterVmUtils;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.replication.util.VirtualHardwareCustomizer;
import com.vmware.h4.replicator.repo.PlacementRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.spring.security.RandomUtil;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Job whose result is the replication record as re-read after migration; it implements JobListener
 * so that onFail can reset the recovery state.
 */
public class DestinationDmPlannedMigrationJob extends BaseDmReplicationJob<DestinationDmReplicationInfo>
      implements JobListener<DestinationDmReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(DestinationDmPlannedMigrationJob.class);

   /**
    * Supplies the replication record, the replicated disk list and the VMX file name, and stores
    * recovery state, the shadow VMX location and the recovered VM id and name.
    */
   @Autowired protected DestinationDmReplicationRepo repo;

   @Autowired protected VcConnector vcConnector;

   @Autowired protected StorageHelper storageHelper;

   @Autowired protected DatastoreHelper datastoreHelper;

   @Autowired protected PlacementRepo placementRepo;

   @Autowired protected RegisterVmUtils registerVmUtils;

   @Autowired protected FailoverAuthManagerUtils authManagerUtils;

   @Autowired protected VirtualHardwareCustomizer virtualHardwareCustomizer;

   @Autowired protected JobToucher jobToucher;

   @Autowired protected NetworkMapper networkMapper;

   @Autowired protected MonitorBackedTaskHelper taskHelper;

   @Autowired protected RandomUtil randomUtil;

   protected final String replicationId;

   /**
    * Caller-supplied options: optional custom hardware, an optional failover placement, and the
    * consolidate and powerOn switches that gate those steps.
    */
   protected final DestinationDmRecoverySettings settings;

   public DestinationDmPlannedMigrationJob(String replicationId, DestinationDmRecoverySettings settings) {
      this.replicationId = replicationId;
      this.settings = settings;
   }

   @Override
   public DestinationDmReplicationInfo execute(JobExecution<DestinationDmReplicationInfo> jobExecution) {
      // This object is carried through the asynchronous continuation, and the returned result is
      // fetched again at the end of postVmRegistration.
      DestinationDmReplicationInfo replicationInfo = repo.getReplication(replicationId, managerId());
      log.debug("Starting planned migration for {}", replicationId);
      jobExecution.onProgress(0);
      // Marked before any storage work so the state reflects the attempt; onFail restores
      // NOT_STARTED.
      repo.updateRecoveryState(replicationId, RecoveryState.IN_PROGRESS);
      jobExecution.onProgress(1);

      // Ensures the placement's datastore folder exists and returns the PathInfo whose datastore
      // name and folder later form the VMX path.
      final PathInfo pathInfo = storageHelper.ensureDatastoreDirectories(replicationInfo.replicationPlacement.vcId,
            replicationInfo.replicationPlacement.datastoreId, replicationInfo.replicationPlacement.datastoreFolder,
            replicationInfo.replicationPlacement.storageProfileId);
      jobExecution.onProgress(5);
      final String vcId = replicationInfo.replicationPlacement.vcId;
      // Registers the target vCenter with the data mover; the returned vim id is required by
      // sanitizeVmx.
      VimInfo vimInfo = dataMoverService.addVim(vcId);
      log.debug("Successfully added vim to DataMover {}", vimInfo);

      List<DmReplicatedDiskInfo> replicatedDisks = repo.getReplicatedDisks(replicationId);
      final String vmxFileName = repo.getVmxFileName(replicationId);
      // Sanitizing runs as an asynchronous task over the replicated disks, and no VM is registered
      // until it completes.
      ApiTask<Void> task = dataMoverService.sanitizeVmx(replicationId, vcId, pathInfo, vimInfo.id, vmxFileName, replicatedDisks);

      // Waits for the sanitize task at 30% progress before running registerVm; a task error is
      // converted and fails the whole job.
      return nextStep(jobExecution, task, 30, unused ->
            {
               return registerVm(jobExecution, pathInfo, replicationInfo, vimInfo, replicatedDisks, vmxFileName);
            }
            , e -> jobExecution.onFail(exceptionConverter.convert(e)));
   }

   private DestinationDmReplicationInfo registerVm(JobExecution<DestinationDmReplicationInfo> jobExecution,
         PathInfo pathInfo, DestinationDmReplicationInfo replicationInfo, VimInfo vimInfo,
         List<DmReplicatedDiskInfo> replicatedDisks, String vmxFileName) {
      final String vcId = replicationInfo.replicationPlacement.vcId;
      // Datastore path of the sanitized VMX, built from the PathInfo datastore name, its folder
      // and the stored file name.
      final String vmxFilePath = datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.datastore.folder, vmxFileName);
      FileLayoutEx shadowVmLayoutEx = null;
      // For a shadow VM, its current VMX path is recorded and its file layout read before reloadVm
      // runs, so its config files can be removed after power-on.
      if (replicationInfo.shadowVmId != null) {
         // try-with-resources closes the monitoring connection as soon as both values have been
         // read.
         try (VcConnection vc = vcConnector.acquireMonitoringConnection(replicationInfo.managerId, vcId)) {
            VirtualMachine vm = vc.createStub(VirtualMachine.class, replicationInfo.shadowVmId);
            String shadowVmVmxLocation = vm.getConfig().files.vmPathName;
            shadowVmLayoutEx = vm.getLayoutEx();
            repo.updateShadowVmVmxLocation(replicationId, shadowVmVmxLocation);
         }
      }
      final FailoverPlacement failoverPlacement = failoverPlacement(replicationInfo.managerId);
      jobExecution.onProgress(60);
      // A null, empty or blank folder id leaves folderRef null, and a blank host leaves hostRef
      // null; the resource pool reference is always built.
      ManagedObjectReference folderRef = StringUtils.hasText(failoverPlacement.vmFolder)
            ? new MoRef(Folder.class, failoverPlacement.vmFolder) : null;
      ManagedObjectReference poolRef = new MoRef(ResourcePool.class, failoverPlacement.resourcePool);
      ManagedObjectReference hostRef = org.apache.commons.lang.StringUtils.isBlank(failoverPlacement.host)
            ? null : new MoRef(HostSystem.class, failoverPlacement.host);

      // Without a shadow VM the VMX is registered as a new VM; otherwise the shadow VM is reloaded from it.
      RegisteredVmInfo vm =
            replicationInfo.shadowVmId == null
                  ? registerVmUtils.registerVm(jobExecution, replicationInfo.managerId, vcId, folderRef, poolRef,
                  hostRef, vmxFilePath, replicationInfo.vmName)
                  : registerVmUtils.reloadVm(jobExecution, replicationInfo.managerId, vcId, vmxFilePath,
                        replicationInfo.shadowVmId);
      log.debug("Registered VM {} with name {}", vm.moRef.getValue(), replicationInfo.vmName);

      return postVmRegistration(jobExecution, vm, replicationInfo, vimInfo, pathInfo, replicatedDisks,
            failoverPlacement, shadowVmLayoutEx);
   }

   protected DestinationDmReplicationInfo postVmRegistration(JobExecution<DestinationDmReplicationInfo> jobExecution,
         RegisteredVmInfo recoveredVmInfo, DestinationDmReplicationInfo replicationInfo, VimInfo vimInfo,
         PathInfo pathInfo, List<DmReplicatedDiskInfo> replicatedDisks,
         FailoverPlacement failoverPlacement, FileLayoutEx shadowVmLayoutEx) {
      // The recovered VM id and name are stored before the optional steps, so they remain recorded
      // even when later steps only warn.
      repo.updateRecoveryInfo(replicationId, recoveredVmInfo.moRef.getValue(), recoveredVmInfo.name);

      final String vcId = replicationInfo.replicationPlacement.vcId;
      customizeVm(jobExecution, recoveredVmInfo.moRef.getValue(), replicationInfo.managerId, vcId);
      jobExecution.onProgress(80);

      mapNetworks(jobExecution, failoverPlacement.networkMappings, recoveredVmInfo.moRef, recoveredVmInfo.name,
            replicationInfo.managerId, vcId);
      jobExecution.onProgress(85);

      // The shadow VM id tells consolidateDisks whether consolidation must first be enabled on the
      // VM.
      consolidateDisks(jobExecution, recoveredVmInfo.moRef, vcId, replicationInfo.managerId, replicationInfo.shadowVmId);
      jobExecution.onProgress(95);

      // Power-on runs after customization, network mapping and consolidation, and before the
      // shadow VM's old config files are removed.
      powerOn(jobExecution, recoveredVmInfo.moRef, vcId, replicationInfo.managerId);

      // shadowVmLayoutEx is set only when a shadow VM existed, so a freshly registered VM skips
      // file removal.
      if (shadowVmLayoutEx != null) {
         registerVmUtils.removeShadowVmConfigFiles(jobExecution, replicationInfo.managerId, vcId,
               replicationInfo.shadowVmId, shadowVmLayoutEx);
      }
      // Re-read so the result includes the recovery info written above.
      return repo.getReplication(replicationId, replicationInfo.managerId);
   }

   private void customizeVm(JobExecution<DestinationDmReplicationInfo> jobExecution, String recoveredVmId, UUID managerId,
                            String vcId) {
      CustomVirtualHardware hwCustomization = settings.customVirtualHardware;
      if (hwCustomization != null) {
         log.debug("Customizing VM hardware {}", settings.customVirtualHardware);
         try {
            // The MAC flag is true only for GENERATE_NEW; any other policy, including null, passes
            // false.
            virtualHardwareCustomizer.customizeHw(
                  recoveredVmId, managerId, vcId, hwCustomization.numCpus, hwCustomization.numCoresPerSocket,
                  hwCustomization.memoryInMB, hwCustomization.macAddressPolicy == CustomVirtualHardware.MacAddressPolicy.GENERATE_NEW);
         } catch (Exception e) {
            // Any customization error is reported as a warning and the migration continues.
            jobExecution.onWarning(new VirtualHardwareCustomizationException(recoveredVmId), e);
         }
      }
   }

   protected void mapNetworks(JobExecution<DestinationDmReplicationInfo> jobExecution, NetworkMappings networkMappings,
                              ManagedObjectReference vmMoRef, String vmName, UUID managerId, String vcId) {
      try {
         networkMapper.mapNetworks(networkMappings, vmMoRef, managerId, vcId, jobExecution);
      } catch (GenericServerException e) {
         log.warn("Unable to map networks for vm " + vcId + "/" + vmMoRef.getValue(), e);
         jobExecution.onWarning(new FailedToMapNetworksException(vmName, vmMoRef.getValue()), e);
      }
   }

   protected void consolidateDisks(JobExecution<DestinationDmReplicationInfo> jobExecution,
                                   ManagedObjectReference recoveredVmMoRef,
                                   String vcId, UUID managerId, String shadowVmId) {
      if (!settings.consolidate) {
         return;
      }
      log.debug("Consolidating disks for VM {}", recoveredVmMoRef.getValue());
      // Called outside the try below, so an error here is not turned into a warning.
      if (shadowVmId != null) {
         authManagerUtils.enableDiskConsolidation(recoveredVmMoRef, managerId, vcId);
      }

      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, recoveredVmMoRef);
         vm.consolidateDisks();

      } catch (Exception e) {
         log.warn("Couldn't start disk consolidation task {}", recoveredVmMoRef.getValue(), e);
         jobExecution.onWarning(new FailedToConsolidateVmDisksException(recoveredVmMoRef.getValue()), e);
      }
   }

   protected void powerOn(JobExecution<DestinationDmReplicationInfo> jobExecution, ManagedObjectReference vmRef,
                          String vcId, UUID managerId) {
      if (!settings.powerOn) {
         return;
      }
      log.debug("Powering on VM {} ", vmRef.getValue());
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
         // The power-on task is awaited, and each progress callback touches the job. A task
         // failure is thrown as a converted FailedToPowerOnVmException, which the catch below
         // turns into a warning.
         final ManagedObjectReference taskRef = vm.powerOn(null);
         taskHelper.awaitSuccess(taskRef, vcConn.getSettings(), e -> {
            throw exceptionConverter.convert(e, new FailedToPowerOnVmException(vmRef.getValue(), e));
         }, unused -> jobExecution.touch());
      } catch (Exception e) {
         log.warn("Could not power on vm {}", vmRef.getValue(), e);
         jobExecution.onWarning(new FailedToPowerOnVmException(vmRef.getValue()), e);
      }
   }

   protected FailoverPlacement failoverPlacement(UUID managerId) {
      // Falls back to the stored placement and makes sure network mappings are never null.
      FailoverPlacement failoverPlacement = settings.failoverPlacement;
      // With no placement in the settings, the manager's stored replication placement is converted
      // with a null argument.
      if (failoverPlacement == null) {
         failoverPlacement = placementRepo.getReplicationPlacement(managerId).toFailoverPlacement(null);
      }
      // Example: mappings {default X, mappings null} become {X, null, []}, and absent
      // NetworkMappings become {null, null, []}; the middle field is null in both rebuilt values.
      if (failoverPlacement.networkMappings == null) {
         failoverPlacement = failoverPlacement.withNetworkMappings(
               new NetworkMappings(null, null, Collections.emptyList()));
      } else if (failoverPlacement.networkMappings.mappings == null) {
         failoverPlacement = failoverPlacement.withNetworkMappings(
               new NetworkMappings(failoverPlacement.networkMappings.defaultNetwork, null, Collections.emptyList()));
      }
      log.debug("Resolved failover placement {}", failoverPlacement);
      return failoverPlacement;
   }

   @Override
   public void onFail(Exception e) {
      // Undoes the IN_PROGRESS state set at the start of execute.
      repo.updateRecoveryState(replicationId, RecoveryState.NOT_STARTED);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // Describes this job as the migrate action on the replication with this id.
      return new WorkflowInfo("migrate", "replication", replicationId);
   }
}
