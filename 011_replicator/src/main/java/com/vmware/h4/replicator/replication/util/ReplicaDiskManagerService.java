/*
 * Builds the disk configuration used to replicate a VM's disks to a target vCenter. findSeedDisks
 * finds existing disks to seed from, and getConfiguredDisks rebuilds configs for disks already set
 * up. getNewDisks makes placeholder configs for the remaining disks, skipping the seed keys and
 * configured uuids it is given. setupReplicaDisks merges seed, new and configured configs into
 * ReplicatedDisks, which holds a list of source disks and a list of DiskSpecs built in the same
 * order. Replica disk ids come from generateDiskId, and setDiskUuid writes a new uuid and derives
 * the id again.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.manager.api.replication.TargetDiskType;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.SourceDiskInfo;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.model.ReplicatedDisks;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service used to configure replica disks on the target vc.
 *
 */
@Service
public class ReplicaDiskManagerService {

   private static final Logger log =
         LoggerFactory.getLogger(ReplicaDiskManagerService.class);

   @Autowired protected DatastoreHelper datastoreHelper;

   @Autowired protected VcConnector vcConnector;

   @Autowired protected MonitorBackedTaskHelper taskHelper;

   @Autowired protected ExceptionConversionService exceptionConverter;

   @Autowired protected DiskHelper diskHelper;

   @Autowired protected StorageHelper storageHelper;

   /**
    * Builds a new ReplicaDiskSeedFinder for each call and returns its result keyed by integer disk
    * key; validateUuids is passed through unchanged.
    */
   public Map<Integer, DiskConfigInfo> findSeedDisks(
         String replicationId, String vcId,
         Collection<DiskInfo> vmDisks,
         Collection<DiskPlacement> seedPlacementInfos,
         boolean validateUuids) {

      return new ReplicaDiskSeedFinder(vcConnector, datastoreHelper,
            taskHelper, exceptionConverter, replicationId,
            vcId, vmDisks, seedPlacementInfos, validateUuids).find();
   }

   /**
    * Checks each VM disk in order: excluded, already configured, or has a seed; the first match
    * skips it. Every remaining disk gets a new config. A placement for its disk key overrides the
    * datastore, folder, file name and storage profile. Otherwise the default datastore,
    * replicationFolder and the source disk name are used.
    */
   public Set<DiskConfigInfo> getNewDisks(
         String replicationId,
         Collection<Integer> seedDiskKeys,
         Collection<UUID> configuredDisks,
         Collection<DiskInfo> vmDisks,
         List<UUID> excludedDiskUuids,
         String vcId,
         DatastoreInfo defaultDatastore,
         String replicationFolder,
         List<DiskPlacement> diskPlacementInfos,
         TargetDiskType targetDiskType,
         String storageProfileId) {

      // diskPlacementInfos must not be null here, and two placements with the same disk key make
      // toMap throw IllegalStateException.
      final Map<Integer, DiskPlacement> placementMap = diskPlacementInfos.stream()
            .collect(Collectors.toMap(p -> p.diskKey, p -> p));

      final Set<UUID> excludedDiskSet = createExcludedDisksSet(excludedDiskUuids);
      // The cache is passed to every getDatastore call in this method so later lookups of the same
      // datastore id can reuse earlier results.
      final Map<String, DatastoreInfo> datastoreCache = new HashMap<>();

      Set<DiskConfigInfo> disksToCreate = new HashSet<>();
      for (DiskInfo disk : vmDisks) {
         if (excludedDiskSet.contains(disk.uuid)) {
            continue;
         }

         if (configuredDisks.contains(disk.uuid)) {
            continue;
         }

         if (seedDiskKeys.contains(disk.diskKey)) {
            log.debug("Found seed for disk {} {}. It will be used for replication", disk.uuid,
                  disk.diskName);
            continue;
         }
         log.debug("No seed found for disk {}. A new placeholder disk will be created", disk.uuid);

         // No disk configuration or seed found for the vm disk; place it in the replication
         // folder of the default datastore unless a placement is given.
         String dsId = defaultDatastore.moId;
         String dsFolder = replicationFolder;
         DiskPlacement placement = placementMap.get(disk.diskKey);

         String diskFileName;
         String diskStorageProfile = storageProfileId;
         if (placement != null) {
            dsId = placement.datastoreId;
            dsFolder = datastoreHelper.getFolderFromPath(placement.diskPath);

            diskFileName = datastoreHelper.getFileNameFromPath(placement.diskPath);
            diskStorageProfile =
                  storageHelper.resolveDiskStorageProfileId(placement, storageProfileId);
         } else {
            diskFileName = disk.diskName;
         }

         // Always add a random suffix to the disk file name to avoid conflicts with existing
         // files in the target folder.
         String suffix = "_" + RandomStringUtils.randomAlphanumeric(4);
         diskFileName = datastoreHelper.insertSuffixBeforeExtension(diskFileName, suffix);

         // A connection is acquired and released for each new disk inside the loop.
         try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            // targetDiskType is mapped only when a disk is actually added, so a null type fails
            // only if at least one new disk exists. Unlike configured disks, the folder here goes
            // through normalizePath.
            disksToCreate.add(new DiskConfigInfo(disk.uuid, disk.diskKey, disk.capacity, vcId,
                  datastoreHelper
                        .getDatastore(vcConn, dsId, datastoreCache)
                        .withFolder(datastoreHelper.normalizePath(dsFolder)),
                  diskFileName,
                  generateDiskId(replicationId, disk.uuid.toString()),
                  diskTypeToVirtualDiskTypeStr(targetDiskType), diskStorageProfile,
                  disk.cryptoKey));
         }
      }

      return disksToCreate;
   }

   /**
    * Matches configured replica disks to VM disks by comparing ReplicaDiskInfo.diskId with the VM
    * disk uuid. VM disks with no match, and configured entries with no VM disk, are left out. The
    * vCenter and datastore path come from the configured disk; capacity, type and crypto key come
    * from the VM disk; the storage profile is null. Duplicate diskIds make toMap throw.
    */
   public Map<UUID, DiskConfigInfo> getConfiguredDisks(String replicationId,
         Collection<ReplicaDiskInfo> configuredDisks,
         Collection<DiskInfo> vmDisks) {
      Map<UUID, DiskConfigInfo> result = new HashMap<>();

      final Map<String, DatastoreInfo> datastoreCache = new HashMap<>();
      final Map<UUID, ReplicaDiskInfo> configuredDisksMap = configuredDisks.stream()
            .collect(Collectors.toMap(disk -> disk.diskId, disk -> disk));
      for (DiskInfo vmDisk : vmDisks) {
         ReplicaDiskInfo configuredDisk = configuredDisksMap.get(vmDisk.uuid);
         if (configuredDisk == null) {
            continue;
         }

         String dsFolder = datastoreHelper.getFolderFromPath(configuredDisk.datastorePath);
         String diskFileName = datastoreHelper.getFileNameFromPath(configuredDisk.datastorePath);
         try (VcConnection vcConn = vcConnector.acquire(configuredDisk.vcId)) {
            result.put(vmDisk.uuid,
                  new DiskConfigInfo(vmDisk.uuid, vmDisk.diskKey, vmDisk.capacity,
                        configuredDisk.vcId, datastoreHelper
                              .getDatastore(vcConn, configuredDisk.datastoreId, datastoreCache)
                              .withFolder(dsFolder),
                        diskFileName,
                        generateDiskId(replicationId, vmDisk.uuid.toString()), vmDisk.diskType,
                        null, vmDisk.cryptoKey));
         }
      }

      return result;
   }

   /**
    * Lists seeds first, then new disks, then configured disks. Entry i of the source list and the
    * spec list describe the same disk.
    */
   public ReplicatedDisks setupReplicaDisks(
         Collection<DiskInfo> vmDisks,
         Collection<DiskConfigInfo> newDisks,
         Collection<DiskConfigInfo> seedDisks,
         Collection<DiskConfigInfo> configuredDisks,
         Collection<DiskPlacement> diskPlacements) {

      Map<Integer, DiskInfo> vmDisksByKey = vmDisks.stream()
            .collect(Collectors.toMap(disk -> disk.diskKey, Function.identity()));

      List<SourceDiskInfo> sourceDisks = new ArrayList<>();
      List<DiskSpec> diskSpec = new ArrayList<>();

      // A seed takes the uuid of the VM disk with the same disk key instead of its own. Every seed
      // key must therefore appear in vmDisks, or the lookup returns null and fails.
      List<DiskConfigInfo> disksToReplicate = new ArrayList<>(seedDisks.stream()
            .map(seed -> new DiskConfigInfo(vmDisksByKey.get(seed.diskKey).uuid,
                  seed.diskKey, seed.capacity, seed.vcId,
                  seed.datastore, seed.fileName, seed.hbrDiskId, seed.diskType, null,
                  seed.cryptoKey))
            .collect(Collectors.toList()));
      disksToReplicate.addAll(newDisks);
      disksToReplicate.addAll(configuredDisks);

      Map<Integer, String> diskContentIdByKey;
      // Content ids come only from placements that have one. A null placement collection means no
      // content ids, but two placements with the same key still make toMap throw.
      if (diskPlacements != null) {
         diskContentIdByKey = diskPlacements.stream()
               .filter(d -> d.contentId != null)
               .collect(Collectors.toMap(k -> k.diskKey, v -> v.contentId));
      } else {
         diskContentIdByKey = Collections.emptyMap();
      }

      for (DiskConfigInfo diskConfig : disksToReplicate) {
         sourceDisks.add(new SourceDiskInfo(diskConfig.diskKey, diskConfig.uuid,
               diskConfig.hbrDiskId));
         // The file location is the datastore folder joined to the file name with "/", normalized
         // and addressed by datastore uuid.
         diskSpec.add(new DiskSpec(
               mkIdentSpec(diskConfig.hbrDiskId,
                     diskConfig.datastore.uuid,
                     datastoreHelper.normalizePathToFile(
                           diskConfig.datastore.folder + "/" + diskConfig.fileName)),
               Boolean.FALSE, null,
               diskContentIdByKey.get(diskConfig.diskKey),
               null,
               null));
      }

      return new ReplicatedDisks(sourceDisks, diskSpec);
   }

   /**
    * A null list gives an immutable empty set; duplicate uuids collapse into one entry.
    */
   protected Set<UUID> createExcludedDisksSet(List<UUID> excludedDiskUuids) {
      Set<UUID> result = Collections.emptySet();
      if (excludedDiskUuids != null) {
         result = excludedDiskUuids.stream().collect(Collectors.toSet());
      }
      return result;
   }

   protected IdentSpec mkIdentSpec(String diskReplicationId,
         String datastoreUuid, String folder) {
      return new IdentSpec(diskReplicationId,
            new HostFilePathLocation(datastoreUuid, folder));
   }

   /**
    * Deterministic, so the same replication and disk uuid always give the same id. Example:
    * "a".hashCode() is 97, hex "61", so ("a", "u") gives "H4D-61-u". A negative hash is printed as
    * eight hex digits in two's complement.
    */
   public static String generateDiskId(String replicationId, String diskUuid) {
      // Format: "H4D-<hex hash of replicationId>-<diskUuid>"
      return "H4D-" + Integer.toHexString(replicationId.hashCode()) + "-" + diskUuid;
   }

   /**
    * THIN maps to thin, PREALLOCATED to preallocated and PREALLOCATED_ZEROS to eagerZeroedThick.
    * Null throws IllegalArgumentException, and any other constant throws RuntimeException.
    */
   protected static String diskTypeToVirtualDiskTypeStr(TargetDiskType diskType) {
      if (diskType == null) {
         throw new IllegalArgumentException("diskType");
      }

      switch (diskType) {

         case THIN:
            return VirtualDiskManager.VirtualDiskType.thin.name();

         case PREALLOCATED:
            return VirtualDiskManager.VirtualDiskType.preallocated.name();

         case PREALLOCATED_ZEROS:
            return VirtualDiskManager.VirtualDiskType.eagerZeroedThick.name();

         default:
            throw new RuntimeException("Unable to map TargetDiskType to VirtualDiskType");
      }
   }

   /**
    * Sets uuid in the vmdk's descriptor file
    */
   public DiskConfigInfo setDiskUuid(final String vcId,
         final String replicationId,
         final DiskConfigInfo diskInfo,
         final UUID uuid) {

      // The descriptor is written first, and only then is the returned config given the new uuid
      // and an hbrDiskId derived again from it. This keeps the id equal to what generateDiskId
      // gives for the new uuid.
      diskHelper.setDiskUuid(vcId, diskInfo.datastore, diskInfo.fileName, uuid);
      return diskInfo
            .withUuid(uuid)
            .withHbrDiskId(generateDiskId(replicationId, uuid.toString()));
   }
}
