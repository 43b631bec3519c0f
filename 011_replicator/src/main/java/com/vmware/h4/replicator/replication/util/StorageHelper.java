/*
 * A Spring component that creates replica disks through DiskHelper and resolves their storage
 * profiles and encryption keys. Each disk creator splits the job's remaining progress up to
 * progressTo evenly among the disks. It reads the start of each disk's share from the job right
 * before that disk, and maps vCenter task percentages into the share through progress().
 * createVmdks makes disks described by DiskConfigInfo or DiskInfo. createChildVmdks chains a new
 * child onto the latest disk of each base disk. The resolveDiskStorageProfileId overloads choose
 * between a per-disk profile and the replication-wide one.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedChildDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageHelper {

    private static final Logger log = LoggerFactory.getLogger(StorageHelper.class);

    @Autowired
    protected DatastoreHelper datastoreHelper;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected DiskHelper diskHelper;

    @Autowired
    protected PbmService pbmService;

    /**
     * Returning early on an empty set also keeps the division below from dividing by zero.
     */
    public void createVmdks(Set<DiskConfigInfo> newDisks, JobExecution<?> jobExecution, int progressTo) {
        if (newDisks.isEmpty()) {
            return;
        }

        // Integer division drops the remainder. Example: progress 10, progressTo 80 and 3 disks
        // give 23 per disk, so the first disk spans 10 to 33.
        int rangePerDisk = (progressTo - jobExecution.getProgress()) / newDisks.size();
        for (DiskConfigInfo diskConfig : newDisks) {
            // Read again for each disk, so each disk starts where the previous disk's callbacks
            // left the job's progress.
            int diskProgressFrom = jobExecution.getProgress();
            int diskProgressTo = diskProgressFrom + rangePerDisk;

            CryptoKey diskCryptoKey = diskConfig.cryptoKey;
            // The connection is held only for creating the directories and is released before
            // makeDisk, which receives the vcId instead.
            try (VcConnection vcConn = vcConnector.acquireLatest(diskConfig.vcId)) {
                datastoreHelper.ensureDirectoriesExist(vcConn, diskConfig.datastore, diskConfig.storageProfileId);

                jobExecution.touch();
            }
            // The path is "[name] " followed by the folder, passed through includeTrailingSlash,
            // and then the file name.
            diskHelper.makeDisk(
                    jobExecution,
                    String.format("[%s] %s%s", diskConfig.datastore.name,
                            datastoreHelper.includeTrailingSlash(diskConfig.datastore.folder),
                            diskConfig.fileName),
                    diskConfig.datastore.dcRef,
                    diskConfig.vcId,
                    diskConfig.uuid.toString(),
                    diskConfig.diskType,
                    diskConfig.capacity,
                    p -> progress(jobExecution, diskProgressFrom, diskProgressTo, p),
                    diskConfig.datastore.moId,
                    diskConfig.storageProfileId,
                    diskCryptoKey
            );
        }
    }

    /**
     * Creates base disks under the already prepared pathInfo folder. It returns one
     * DmReplicatedDiskInfo per disk, in input order, holding the suffixed name and the controller
     * kind, bus and unit.
     */
    public List<DmReplicatedDiskInfo> createVmdks(List<DiskInfo> newDisks, PathInfo pathInfo, String vcId, String storageProfileId, JobExecution<?> jobExecution, int progressTo) {
        if (newDisks.isEmpty()) {
            return Collections.emptyList();
        }

        int rangePerDisk = (progressTo - jobExecution.getProgress()) / newDisks.size();
        List<DmReplicatedDiskInfo> createdDisks = new ArrayList<>();
        for (DiskInfo disk : newDisks) {
            int diskProgressFrom = jobExecution.getProgress();
            int diskProgressTo = diskProgressFrom + rangePerDisk;

            // Append a random suffix to the disk name.
            String diskName = datastoreHelper.insertSuffixBeforeExtension(disk.diskName, "_" + RandomStringUtils.randomAlphanumeric(4));

            diskHelper.makeDisk(
                    jobExecution,
                    datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.datastore.folder, diskName),
                    pathInfo.datastore.dcRef,
                    vcId,
                    disk.uuid.toString(),
                    disk.diskType,
                    disk.capacity,
                    p -> progress(jobExecution, diskProgressFrom, diskProgressTo, p),
                    pathInfo.datastore.moId,
                    storageProfileId,
                    disk.cryptoKey
            );

            // Records the suffixed name actually created, not disk.diskName.
            createdDisks.add(new DmReplicatedDiskInfo(diskName, disk.uuid, disk.controllerInfo.kind, disk.controllerInfo.busNumber, disk.controllerInfo.unitNumber));
        }

        return createdDisks;
    }

    /**
     * Looks up the encryption-enabled profile ids once. It then gives a newly created key to each
     * disk that has no key and whose profile is in that set, and returns the results collected
     * into a new set.
     */
    public Set<DiskConfigInfo> generateCryptoKeys(String vcId, Set<DiskConfigInfo> newDisks, JobExecution<?> jobExecution) {
        Set<String> encryptionStorageProfiles = pbmService.getStorageProfiles(Optional.empty(), vcId).stream()
                .filter(p -> p.isEncryptionEnabled)
                .map(p -> p.uniqueId)
                .collect(Collectors.toSet());

        jobExecution.touch();

        // Disks that already have a cryptoKey keep it
        return newDisks.stream()
                .map(d -> {
                    // A disk whose profile is not encryption-enabled keeps a null key.
                    if (d.cryptoKey == null && encryptionStorageProfiles.contains(d.storageProfileId)) {
                        // Each key is created over its own connection for the disk's vcId,
                        // acquired and closed per disk.
                        try (VcConnection vcConn = vcConnector.acquireLatest(d.vcId)) {
                            CryptoKey cryptoKey = CryptoKeyHelper.createCryptoKey(vcConn);
                            jobExecution.touch();
                            log.trace("Created a new CryptoKey {}", cryptoKey);
                            return d.withCryptoKey(cryptoKey);
                        }
                    }
                    return d;
                })
                .collect(Collectors.toSet());
    }

    /**
     * Each new disk's uuid must have an entry in baseDisks. The child is named after the base disk
     * and chained onto its latest disk in pathInfo's folder.
     */
    public List<DmReplicatedChildDiskInfo> createChildVmdks(List<DiskInfo> newDisks,
                                                            Map<UUID, DmReplicatedDiskInfo> baseDisks,
                                                            PathInfo pathInfo, String vcId,
                                                            JobExecution<?> jobExecution, int progressTo) {
        if (newDisks.isEmpty()) {
            return Collections.emptyList();
        }

        int rangePerDisk = (progressTo - jobExecution.getProgress()) / newDisks.size();
        List<DmReplicatedChildDiskInfo> createdDisks = new ArrayList<>();
        for (DiskInfo disk : newDisks) {
            int diskProgressFrom = jobExecution.getProgress();
            int diskProgressTo = diskProgressFrom + rangePerDisk;

            DmReplicatedDiskInfo baseDisk = baseDisks.get(disk.uuid);

            // The index is one past the existing child count, padded to four digits. Example: a
            // base with 2 children gives the suffix "_0003".
            String childDiskName = datastoreHelper.insertSuffixBeforeExtension(baseDisk.name, "_" + String.format("%04d", (baseDisk.childDisks.size() + 1)));
            String childDiskPath = datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.datastore.folder, childDiskName);

            // The parent disk is either the base disk (if it has no child disks yet) or the last child disk before this new one.
            String parentDiskName = baseDisk.childDisks.isEmpty() ? baseDisk.name : baseDisk.childDisks.get(baseDisk.childDisks.size() - 1).name;
            String parentDiskPath = datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.datastore.folder, parentDiskName);

            // makeChildDisk receives no JobExecution, so job progress moves only through the
            // callback.
            diskHelper.makeChildDisk(
                    vcId,
                    pathInfo.datastore.dcRef,
                    parentDiskPath,
                    childDiskPath,
                    p -> progress(jobExecution, diskProgressFrom, diskProgressTo, p)
            );

            // The new child is not appended to baseDisk.childDisks here. Two disks with the same
            // uuid in one call would get the same child name and the same parent.
            createdDisks.add(new DmReplicatedChildDiskInfo(disk.uuid, null, false, childDiskName));
        }

        return createdDisks;
    }

    /**
     * Uses acquire rather than acquireLatest. It returns the datastore together with the path that
     * ensureDirectoriesExist reports.
     */
    public PathInfo ensureDatastoreDirectories(String vcId, String datastoreId, String datastoreFolder, String storageProfileId) {
        DatastoreInfo datastore;
        String path;
        try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            datastore = new DatastoreInfo(vcConn, datastoreId, datastoreFolder);

            path = datastoreHelper.ensureDirectoriesExist(vcConn, datastore, storageProfileId);
        }

        return new PathInfo(datastore, path);
    }

    public String resolveDiskStorageProfileId(DiskPlacement diskPlacement, ReplicationPlacement placement) {
        return resolveDiskStorageProfileId(diskPlacement, placement.storageProfileId);
    }

    /**
     * A placement with its own datastore uses its own profile, even if that profile is null;
     * otherwise the given profile is used.
     */
    public String resolveDiskStorageProfileId(DiskPlacement diskPlacement, String storageProfileId) {
        return diskPlacement.datastoreId != null ? diskPlacement.storageProfileId : storageProfileId;
    }

    public String resolveDiskStorageProfileId(Optional<DiskPlacement> diskPlacement, ReplicationPlacement placement, boolean defaultToVmxProfile) {
        return resolveDiskStorageProfileId(diskPlacement, placement.storageProfileId, defaultToVmxProfile);
    }

    /**
     * A present placement always supplies its profile, even a null one. An absent placement gives
     * storageProfileId when defaultToVmxProfile is set, and null otherwise.
     */
    public String resolveDiskStorageProfileId(Optional<DiskPlacement> diskPlacement, String storageProfileId, boolean defaultToVmxProfile) {
        return diskPlacement
                .map(dp -> dp.storageProfileId)
                .orElse(defaultToVmxProfile ? storageProfileId : null);
    }

    /**
     * Maps a 0 to 100 task percentage onto from..to. Example: from 10, to 33 and 50 give 10 + 0.5
     * * 23 = 21.5.
     */
    protected void progress(JobExecution<?> jobExecution, int from, int to, int vcTaskProgress) {
        int progressRange = (to - from);
        double ourProgress = from + ((vcTaskProgress / 100f) * progressRange);
        jobExecution.onProgress(ourProgress);
    }
}
