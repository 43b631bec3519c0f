/*
 * Prepares the source VM for a data-mover sync, either by reusing a sync that is already persisted
 * or by running a cleanup child job and then taking a new VM snapshot. Both paths end in
 * postSnapshotSetup. It reads the disks from the snapshot's configuration, checks their change IDs
 * against the persisted disk records, registers the vCenter with the data mover and builds the
 * source file locations. Progress runs from 0 to 20 for cleanup, up to 70 for the snapshot task,
 * then 75, 76 and 85. The sync record gets its snapshot id and file count only after every other
 * step has succeeded.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.InvalidChangeIdException;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceFileLocation;
import com.vmware.h4.replicator.api.h4dm.VmDiskInfo;
import com.vmware.h4.replicator.api.h4dm.exception.FailedToCreateSnapshotException;
import com.vmware.h4.replicator.api.h4dm.exception.SnapshotNotFoundException;
import com.vmware.h4.replicator.api.h4dm.exception.SyncCleanupFailedException;
import com.vmware.h4.replicator.h4dm.SourceDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.VadpUtil;
import com.vmware.h4.replicator.h4dm.model.DmSourceDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmSync;
import com.vmware.h4.replicator.util.VirtualDeviceHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class PrepareSyncSourceJob extends BaseDmReplicationJob<PrepareSyncSourceResponse> {

   private static final String SNAPSHOT_DESCRIPTION = "Snapshot created by VMware Cloud Director Availability Replicator Service";
   /**
    * File-layout types that are copied along with the disks when a sync is not disks-only.
    * getVmFilesForSync matches them against FileLayoutEx file types.
    */
   private static final Set<String> FILE_TYPES = Set.of("config", "nvram");

   @Autowired
   protected SourceDmReplicationRepo repo;
   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected VirtualDiskHelper virtualDiskHelper;
   @Autowired
   protected VirtualDeviceHelper virtualDeviceHelper;

   /**
    * Scopes every repo lookup and update in this job and identifies the workflow.
    */
   public final String replicationId;
   /**
    * newSyncId and disksOnly are read only when a new snapshot is taken, because a resumed sync
    * uses its persisted values; excludedDisks applies on both paths.
    */
   public final PrepareSyncSourceSettings settings;

   public PrepareSyncSourceJob(String replicationId, PrepareSyncSourceSettings settings) {
      this.replicationId = replicationId;
      this.settings = settings;
   }

   @Override
   public PrepareSyncSourceResponse execute(JobExecution<PrepareSyncSourceResponse> jobExecution) {
      // The replication lookup is scoped to the calling manager.
      SourceDmReplicationInfo replicationInfo = repo.getReplication(replicationId, managerId());
      log.debug("Preparing source for sync of {} ({}).", replicationInfo.vmId, replicationId);

      // If already a sync exists -> we will retry the snapshot configuration
      Optional<DmSync> persistedSync = repo.findSyncByReplicationId(replicationId);
      if (persistedSync.isPresent()) {
         log.debug("There already is a sync {} for replication {}. Retrying it..", persistedSync.get(), replicationId);
         // Data-mover tasks left over from the earlier attempt are cancelled before setup is
         // repeated with the persisted sync id, snapshot id and disksOnly flag, so no new snapshot
         // is created.
         cancelDataMoverTasks(jobExecution, persistedSync.get().forwardTasks);
         return postSnapshotSetup(jobExecution, replicationInfo, persistedSync.get().id,
               persistedSync.get().snapshotId, persistedSync.get().disksOnly);
      }

      // Do cleanup of previous sync if failed.
      return childJob(jobFactory.mkCleanupSyncSourceJob(replicationId), jobExecution, 0, 20,
            e -> {
               // A failed cleanup only adds a warning and the job resumes with snapshot creation;
               // after a successful cleanup, the snapshot is created directly.
               log.warn("Sync clean-up for replication {} has failed", replicationId, e);
               jobExecution.onWarning(new SyncCleanupFailedException(replicationId), e);
               jobEngine.resume(jobExecution, je -> createSnapshot(jobExecution, replicationInfo));
            },
            res -> {
               return createSnapshot(jobExecution, replicationInfo);
            });
   }

   protected PrepareSyncSourceResponse createSnapshot(JobExecution<PrepareSyncSourceResponse> jobExecution,
                                                      SourceDmReplicationInfo replicationInfo) {
      log.debug("Creating snapshot for vm {} ({})", replicationInfo.vmId, replicationId);
      // The name is the replication id plus the epoch seconds in lowercase hex; for example,
      // replication "r1" at 4096000 ms gives 4096 s, so the name is "r1_1000".
      String snapshotName= replicationId + "_" + Long.toHexString(System.currentTimeMillis() / 1000);
      ManagedObjectReference task;
      VlsiSettings vlsiSettings;
      try (VcConnection vcConn = vcConnector.acquireLatest(replicationInfo.vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, replicationInfo.vmId);
         // The two false arguments request a snapshot without memory state and without guest
         // quiescing.
         task = vm.createSnapshot(
               snapshotName,
               SNAPSHOT_DESCRIPTION,
               false,
               false);
         // The settings are captured inside the try block so the task can still be awaited after
         // the connection is closed.
         vlsiSettings = vcConn.getSettings();
      } catch (VimFault e) {
         log.error("Failed to create a snapshot for vm {} ({})", replicationInfo.vmId, replicationId, e);
         // The VIM fault is only logged; callers receive a FailedToCreateSnapshotException that
         // carries the VM id.
         throw new FailedToCreateSnapshotException(replicationInfo.vmId);
      }
      // After the task finishes, the job resumes at 70%. The task result is the new snapshot's
      // reference, and its value becomes the snapshot id used for the rest of setup.
      return waitForVcTaskAndResume(task, jobExecution, 70, vlsiSettings,
            snapshot -> postSnapshotSetup(jobExecution, replicationInfo, settings.newSyncId, ((ManagedObjectReference) snapshot).getValue(), settings.disksOnly));
   }

   protected PrepareSyncSourceResponse postSnapshotSetup(JobExecution<PrepareSyncSourceResponse> jobExecution,
                                                         SourceDmReplicationInfo replicationInfo, UUID syncId,
                                                         String snapshotId, boolean disksOnly) {
      // Disks come from the snapshot's configuration, not the live VM, so they match the point in
      // time being synced.
      List<VmDiskInfo> disks = getVmDisksForSync(replicationInfo.vcId, snapshotId);

      jobExecution.onProgress(75);

      List<DmSourceDiskInfo> diskInfos = repo.getDisks(replicationInfo.id);
      // This check runs before anything is registered with the data mover, so a change-ID mismatch
      // stops the sync early.
      validateChangeIds(disks, diskInfos);

      jobExecution.onProgress(76);

      // The returned vim id ties the file locations built below to this vCenter registration.
      VimInfo vimInfo = dataMoverService.addVim(replicationInfo.vcId);
      log.debug("Successfully added vim to DataMover {}", vimInfo);

      jobExecution.onProgress(85);

      List<SourceFileLocation> sourceFileLocations = getVmFilesForSync(replicationInfo.vcId, replicationInfo.vmId, vimInfo.id,
            disks, disksOnly);
      log.debug("Successfully prepared locations for files {}", sourceFileLocations);

      // The sync record is written only here, with the number of file locations, after every
      // earlier step has succeeded.
      repo.updateSyncInfo(replicationId, syncId, snapshotId, disksOnly, sourceFileLocations.size());

      return new PrepareSyncSourceResponse(sourceFileLocations, disks, snapshotId, syncId);
   }

   /**
    * Returns an empty list when the snapshot has no config, hardware or device list. If the
    * snapshot no longer exists, the persisted sync is deleted, so the next run does not try to
    * resume from it, and the error is rethrown as SnapshotNotFoundException.
    */
   protected List<VmDiskInfo> getVmDisksForSync(String vcId, String snapshotId) {
      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         Snapshot snapshot = vcConn.createStub(Snapshot.class, snapshotId);
         ConfigInfo config = snapshot.getConfig();

         if (config != null && config.getHardware() != null && config.getHardware().getDevice() != null) {
            VirtualDevice[] devices = config.getHardware().getDevice();
            Map<Integer, VirtualController> controllers = virtualDeviceHelper.mapControllersByKey(devices);
            // Excluded disks are matched by device key. The controller map lets each disk's info
            // include its controller.
            return virtualDeviceHelper.filterDisks(devices)
                    .filter(disk -> !settings.excludedDisks.contains(disk.getKey()))
                    .map(disk -> virtualDiskHelper.toVmDiskInfo(disk, controllers))
                    .collect(Collectors.toList());
         }
      } catch (ManagedObjectNotFound e) {
         log.error("Snapshot with id {} is gone!", snapshotId);
         repo.deleteSyncByReplicationId(replicationId);
         throw new SnapshotNotFoundException(snapshotId);
      }
      return Collections.emptyList();
   }

   /**
    * Every snapshot disk must have a non-blank change ID. Where a persisted disk has the same UUID
    * and a non-null change ID, both base change IDs must match, ignoring case. Disks with no
    * persisted counterpart pass, and persisted disks missing from the snapshot are ignored. A
    * duplicate UUID in either list makes Collectors.toMap throw IllegalStateException.
    */
   protected void validateChangeIds(List<VmDiskInfo> snapshotDisks, List<DmSourceDiskInfo> persistedDisks) {
      Map<UUID, VmDiskInfo> snapshotDiskMap = snapshotDisks.stream().collect(Collectors.toMap(d -> d.uuid, d -> d));
      Map<UUID, DmSourceDiskInfo> persistedDiskMap = persistedDisks.stream().collect(Collectors.toMap(d -> d.uuid, d -> d));

      for (Map.Entry<UUID, VmDiskInfo> entry : snapshotDiskMap.entrySet()) {
         VmDiskInfo snapshotDisk = entry.getValue();
         if (StringUtils.isBlank(snapshotDisk.changeId)) {
            log.error("Missing changeId for disk: {}", snapshotDisk);
            throw new InvalidChangeIdException();
         }
         DmSourceDiskInfo persistedDisk = persistedDiskMap.get(entry.getKey());
         // Only the base part of each change ID from VadpUtil.baseChangeId is compared.
         if (persistedDisk != null && persistedDisk.changeId != null &&
               !VadpUtil.baseChangeId(snapshotDisk.changeId)
                     .equalsIgnoreCase(VadpUtil.baseChangeId(persistedDisk.changeId))) {
            log.error("UUIDs differ for persisted changeId: {}, and sync shapshot changeId: {}",
                  persistedDisk.changeId, snapshotDisk.changeId);
            throw new InvalidChangeIdException();
         }
      }
   }

   /**
    * Datastore ids come from the live VM and include every datastore it uses. When disksOnly is
    * set, or the layout has no file list, no extra file paths are passed, so only disks get
    * locations.
    */
   protected List<SourceFileLocation> getVmFilesForSync(String vcId, String vmId, String vimId,
                                                        List<VmDiskInfo> disks, boolean disksOnly) {
      List<String> filePaths = Collections.emptyList();
      Set<String> datastoreIds;
      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         datastoreIds = Arrays.stream(vm.getDatastore()).map(dsMoRef -> dsMoRef.getValue()).collect(Collectors.toSet());
         if(!disksOnly) {
            FileLayoutEx.FileInfo[] files = vm.getLayoutEx().getFile();
            if (files != null) {
               filePaths = Arrays.stream(files)
                     .filter(f -> FILE_TYPES.contains(f.getType()))
                     .map(f -> f.getName())
                     .collect(Collectors.toList());
            }
         }
      }
      // The data mover builds the locations from the disks plus the selected config and nvram
      // paths.
      return dataMoverService.createSourceLocations(vcId, vimId, datastoreIds, disks, filePaths);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("prepareSyncSource", "dmReplication", replicationId);
   }
}
