/*
 * Creates, loads and removes an archive replication group on the HBR server for an existing
 * replication. The public entry points read the stored replication record to get the vCenter id,
 * then the private configureArchive does the work. It prepares the datastore folder, builds a
 * group spec that mirrors the source VM's disks under archive ids, and creates or loads that group
 * while waiting on the HBR task. It then links the replica group to the archive through an ident
 * mapping and enables hosts for the datastore. unconfigureArchive reverses this by optionally
 * unlinking the replica group and then removing the archive group.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.exceptions.ArchiveAlreadyConfigured;
import com.vmware.h4.replicator.api.replication.destination.ArchivePlacement;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrTaskPoller;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.ArchivalGroupSpec;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentMapping;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.Location;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArchiveService
{
   private static final Logger log = LoggerFactory.getLogger(ArchiveService.class);

   @Autowired
   protected StorageHelper storageHelper;
   @Autowired
   protected DatastoreHelper datastoreHelper;
   @Autowired
   protected HbrConnector hbrConnector;
   @Autowired
   protected HbrTaskPoller hbrTaskPoller;
   @Autowired
   protected HbrUtil hbrUtil;
   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;
   @Autowired
   protected NfcHostManagerService hostManagerService;
   @Autowired
   protected ExceptionConversionService exceptionConverter;

   /**
    * Null settings change nothing and persist nothing. A non-null placement sets up a new archive,
    * and a null placement tears the existing one down. The stored settings are updated only after
    * either branch finishes without throwing.
    */
   public void reconfigureArchive(
         JobExecution jobExecution,
         ArchiveSettings archiveSettings, String replicationId)
   {
      if (archiveSettings == null) {
         log.info("Archive configuration is not requested.");
         return;
      }

      ArchivePlacement archivePlacement = archiveSettings.archivePlacement;
      if (archivePlacement != null) {
         DestinationReplicationInfo replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
         ArchiveSettings oldSettings = replicationInfo.archiveSettings;
         // An archive whose old placement has a datastore id cannot be configured again here. To
         // change placement, first call with a null placement to remove the current archive.
         if (oldSettings != null && oldSettings.archivePlacement != null && oldSettings.archivePlacement.datastoreId != null) {
            throw new ArchiveAlreadyConfigured();
         }
         String vcId = replicationInfo.replicationPlacement.vcId;
         configureArchive(jobExecution, archiveSettings, replicationId, vcId, false);
      } else {
         try {
            // Passing true for unlink detaches the replica group before the archive group is
            // removed.
            unconfigureArchive(jobExecution, replicationId, true);
         } catch (Exception e) {
            throw exceptionConverter.convert(e);
         }
      }
      // This also runs after removal, so the record then holds settings whose placement is null.
      destinationReplicationRepo.updateArchiveSettings(replicationId, archiveSettings);
   }

   public void configureArchive(
         JobExecution jobExecution,
         ArchiveSettings archiveSettings, String replicationId)
   {
      DestinationReplicationInfo replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
      String vcId = replicationInfo.replicationPlacement.vcId;
      configureArchive(jobExecution, archiveSettings, replicationId, vcId, false);
   }

   /**
    * Same lookup as configureArchive, but importArchive is true, so HBR loads an existing group
    * instead of creating a new one.
    */
   public void loadArchive(
         JobExecution jobExecution,
         ArchiveSettings archiveSettings, String replicationId)
   {
      DestinationReplicationInfo replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
      String vcId = replicationInfo.replicationPlacement.vcId;
      configureArchive(jobExecution, archiveSettings, replicationId, vcId, true);
   }

   private void configureArchive(
         JobExecution jobExecution,
         ArchiveSettings archiveSettings, String replicationId,
         String vcId, boolean importArchive)
   {
      // Silent no-op, so the public configureArchive and loadArchive do nothing when there is no
      // placement.
      if (archiveSettings == null || archiveSettings.archivePlacement == null) return;
      ArchivePlacement archivePlacement = archiveSettings.archivePlacement;
      try {
         // The directories are ensured before any HBR work starts. The returned datastore supplies
         // the uuid that every location in the group spec uses.
         PathInfo pathInfo = storageHelper.ensureDatastoreDirectories(vcId,
               archivePlacement.datastoreId,
               archivePlacement.datastoreFolder,
               null);
         // Try-with-resources returns the HBR connection even when a step below throws.
         try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationManager mgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");

            ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
            GroupSpec archiveGroupSpec = buildArchiveGroupSpec(hbrConn, replicationId, archiveSettings, pathInfo.datastore);
            ManagedObjectReference task = importArchive
                  ? mgr.loadReplicationGroup(archiveGroupSpec)
                  : mgr.createReplicationGroup(archiveGroupSpec);
            // When the progress callback fires, it calls touch on the job execution if one was
            // given, so a null jobExecution is accepted.
            TaskInfo taskInfo = hbrTaskPoller.waitForTask(task, 100, 600000, hbrConn, progress -> {
               if (jobExecution != null) {
                  jobExecution.touch();
               }
            });
            if (taskInfo.getState() == TaskInfo.State.error) {
               log.error("HBR task failed {}", task.getValue());
               // A failed task stops the method here, so archival is never linked. The error is
               // rethrown and then converted by the outer catch.
               throw taskInfo.getError();
            }
            // The mapping comes from the spec that was sent, not from the created group, so its
            // ids are the ones produced in buildArchiveGroupSpec.
            ArchivalGroupSpec archivalSpec = buildGroupMappingSpec(archiveGroupSpec);
            group.configureArchival(archivalSpec);

            // Hosts are enabled only after the group is created and linked.
            hostManagerService.autoEnableHosts(jobExecution, vcId, archivePlacement.datastoreId);
         }
      } catch (Exception hbrException) {
         // Every failure, including the directory setup, is logged and rethrown in converted form.
         log.error("An error during archive configuration", hbrException);
         throw exceptionConverter.convert(hbrException);
      }
   }

   /**
    * Unlike the configure path, exceptions propagate here without conversion, and
    * reconfigureArchive converts them itself. A ManagedObjectNotFound from unlinking or removing
    * is only logged, so calling this for an archive that is already gone does not fail.
    */
   public void unconfigureArchive(JobExecution jobExecution, String replicationId, boolean unlink) throws Exception {
      try (VlsiConnection hbrConn = hbrConnector.acquire()) {
         if (unlink) {
            ReplicationGroup replicaGroup = hbrUtil.group(hbrConn, replicationId);
            try {
               replicaGroup.unconfigureArchival();
            } catch (ManagedObjectNotFound notFound) {
               log.info("Replica group not found for {}", replicationId);
            }
         }

         ReplicationGroup archiveGroup = hbrUtil.archiveGroup(hbrConn, replicationId);
         try {
            ManagedObjectReference task = archiveGroup.remove(false);
            // Ten minutes expressed in milliseconds, the same value the configure path passes.
            TaskInfo taskInfo = hbrTaskPoller.waitForTask(task, 100, 10 * 60 * 1000, hbrConn, progress -> {
               if (jobExecution != null) {
                  jobExecution.touch();
               }
            });
            // A task that fails is thrown as its own error. It is not a ManagedObjectNotFound
            // case, so the catch below does not absorb it.
            if (taskInfo.state == TaskInfo.State.error) {
               throw taskInfo.getError();
            }
         } catch (ManagedObjectNotFound notFound) {
            log.info("Archive group not found for {}", replicationId);
         }
      }
   }

   /**
    * The group id is derived from the replication id. The VM ident points at the normalized
    * archive folder on the datastore, and each disk of the source VM gets a spec with an archive
    * disk id. Each disk file sits in that same folder and keeps its original file name.
    */
   private GroupSpec buildArchiveGroupSpec(
         VlsiConnection hbrConn, String replicationId,
         ArchiveSettings archiveSettings,
         DatastoreInfo datastoreInfo) {
      String archiveGroupId = HbrUtil.toArchiveGroupId(replicationId);

      String path = datastoreHelper.normalizePath(archiveSettings.archivePlacement.datastoreFolder);

      Location archiveLocationSpec = new HostFilePathLocation(datastoreInfo.uuid, path);

      VirtualMachine vm = hbrUtil.vm(hbrConn, replicationId);
      // Each source disk's location must be a HostFilePathLocation for the cast below to succeed.
      DiskSpec[] diskSpecs = Arrays.stream(vm.getDisks())
            .map(ref -> hbrConn.createStub(Disk.class, ref))
            .map(Disk::getDiskIdent)
            .map(origIdent -> new DiskSpec(
                  new IdentSpec(
                        HbrUtil.toArchiveDiskId(origIdent.id),
                        new HostFilePathLocation(datastoreInfo.uuid,
                                                 buildPath(path, ((HostFilePathLocation) origIdent.location).hostPathname)
                        )),
                  false,
                  null, null, null, null))
            .toArray(DiskSpec[]::new);
      VirtualMachineSpec vmSpec = new VirtualMachineSpec(
            new IdentSpec(archiveGroupId, archiveLocationSpec),
            diskSpecs);

      // Apart from the id and the single VM spec, only the two instance limits come from the
      // settings. The remaining arguments are fixed values.
      return new GroupSpec(
            archiveGroupId,
            0,
            new VirtualMachineSpec[]{vmSpec},
            null, null, null, false,
            archiveSettings.maxIncrementalInstances,
            archiveSettings.maxInstances);
   }

   /**
    * This keeps only the file name after the last slash and appends it to the archive folder. For
    * example, archivePath "arch/vm1" with specPath "vm/disk-1.vmdk" finds the slash at index 2 and
    * returns "arch/vm1/disk-1.vmdk".
    */
   private String buildPath(String archivePath, String specPath) {
      int lastSlash = specPath.lastIndexOf('/');
      if (lastSlash != -1) {
         return archivePath + specPath.substring(lastSlash);
      }

      return archivePath + specPath;
   }

   /**
    * Only vms[0] is read, which holds because buildArchiveGroupSpec always creates exactly one VM
    * spec. The fromArchive conversions turn each archive id back into its original id, and each
    * mapping pairs the original with the archive ident.
    */
   private ArchivalGroupSpec buildGroupMappingSpec(GroupSpec archiveSpec) {
      VirtualMachineSpec archiveVmSpec = archiveSpec.vms[0];

      String vmId = archiveVmSpec.virtualMachineIdent.id;
      IdentMapping vmIdentMapping = new IdentMapping(HbrUtil.fromArchiveGroupId(vmId), vmId);

      IdentMapping[] diskMappings = Arrays.stream(archiveVmSpec.getReplicatedDisks())
            .map(diskSpec -> new IdentMapping(HbrUtil.fromArchiveDiskId(diskSpec.diskIdent.id), diskSpec.diskIdent.id))
            .<IdentMapping>toArray(IdentMapping[]::new);
      ArchivalGroupSpec.VirtualMachineIdentMapping vmMapping =
            new ArchivalGroupSpec.VirtualMachineIdentMapping(vmIdentMapping, diskMappings);
      return new ArchivalGroupSpec(new ArchivalGroupSpec.VirtualMachineIdentMapping[]{vmMapping}, archiveSpec.id);
   }
}
