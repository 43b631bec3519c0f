/*
 * Finds the seed disks requested for a seeded replication on vCenter datastores and checks each
 * one against the source VM disk with the same device key. The constructor groups the requested
 * placements by datastore and normalized folder, so each folder is browsed once. find() uses one
 * connection to search every folder of every datastore. processFoundFiles keeps only the listed
 * disk files, reads each one's uuid and rejects any mismatch with BadSeedException. find() then
 * checks the count, fills in disk ids and storage profiles, and keys the result by disk key. The
 * lookup maps built in the constructor are only read afterwards.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.replicator.api.exceptions.BadSeedException;
import com.vmware.h4.replicator.api.exceptions.SeedsNotFoundException;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches a datastore for seed disks that are given as input for seeded replication
 * by comparing them with the disks of the source VM.
 */
public class ReplicaDiskSeedFinder {
    private static final Logger log = LoggerFactory.getLogger(ReplicaDiskSeedFinder.class);

    protected final VcConnector vcConnector;
    protected final DatastoreHelper datastoreHelper;
    protected final MonitorBackedTaskHelper taskHelper;
    protected final ExceptionConversionService exceptionConverter;

    protected final String replicationId;
    protected final String vcId;
    protected final Collection<DiskInfo> vmDisks;
    protected final Collection<DiskPlacement> expectedSeeds;
    protected final boolean validateUuids;


    /**
     * Source disks keyed by diskKey. Collectors.toMap throws IllegalStateException if two source
     * disks share a key, so such input fails in the constructor.
     */
    protected final Map<Integer, DiskInfo> vmDisksByDeviceKey;
    /**
     * Keys compare both datastore id and normalized folder path, so folders with the same path on
     * different datastores stay separate entries.
     */
    protected final Map<DatastoreFolderId, List<DiskPlacement>> disksPerFolder = new HashMap<>(); // folder -> DiskPlacements
    /**
     * Groups the folder keys by datastore id so find() creates a datastore browser only once per
     * datastore.
     */
    protected final Map<String, List<DatastoreFolderId>> foldersPerDs;

    /**
     * Built once in the static block and shared by every folder search of every instance.
     */
    protected static final DatastoreBrowser.SearchSpec defaultSearchSpec;

    static {
        // create the default search spec - which will search all possible disks
        DatastoreBrowser.VmDiskQuery diskQuery = new DatastoreBrowser.VmDiskQuery();
        diskQuery.setDetails(new DatastoreBrowser.VmDiskQuery.Details(true, true, false, null, null, null, true));
        // The search carries only the disk query, so the results are expected to hold VmDiskInfo
        // entries; processFoundFiles still checks each file's type.
        DatastoreBrowser.Query[] seedQueries = new DatastoreBrowser.Query[]{ diskQuery };

        defaultSearchSpec = new DatastoreBrowser.SearchSpec();
        defaultSearchSpec.setQuery(seedQueries);
        defaultSearchSpec.setDetails(new DatastoreBrowser.FileInfo.Details(true, false, false, false));
    }

    public ReplicaDiskSeedFinder(VcConnector vcConnector, DatastoreHelper datastoreHelper, MonitorBackedTaskHelper taskHelper,
                                 ExceptionConversionService exceptionConverter,
                                 String replicationId, String vcId, Collection<DiskInfo> vmDisks, Collection<DiskPlacement> expectedSeeds,
                                 boolean validateUuids) {
        this.vcConnector = vcConnector;
        this.datastoreHelper = datastoreHelper;
        this.taskHelper = taskHelper;
        this.exceptionConverter = exceptionConverter;
        this.replicationId = replicationId;
        this.vcId = vcId;
        this.vmDisks = vmDisks;
        this.expectedSeeds = expectedSeeds;
        this.validateUuids = validateUuids;

        vmDisksByDeviceKey = vmDisks.stream()
                .collect(Collectors.toMap(d -> d.diskKey, d -> d));

        // Placements in the same folder of the same datastore join one list, so that folder is
        // searched once for all of them. Two placements with the same file name in one folder
        // later make the toMap in processFoundFiles throw IllegalStateException.
        for (DiskPlacement disk : expectedSeeds) {
            DatastoreFolderId folderId = new DatastoreFolderId(disk.datastoreId,
                    datastoreHelper.normalizePath(datastoreHelper.getFolderFromPath(disk.diskPath)));

            disksPerFolder.putIfAbsent(folderId, new ArrayList<>());
            disksPerFolder.get(folderId).add(disk);
        }

        // Derived from the keys of disksPerFolder, so it must be built after the loop above has
        // finished.
        foldersPerDs = disksPerFolder.keySet().stream()
                .collect(Collectors.groupingBy(i -> i.dsId));
    }

    /**
     * For each folder that contains disks and those disks are "listed" in the request, do a search.
     * From the search result - extract only the disks listed in the request.
     *
     * A found seed is rejected if it has no matching source disk, if its uuid differs from the
     * source disk's uuid (when uuids are validated), if its capacity differs or if its encryption
     * status differs.
     *
     * @return the found seeds by disk key
     */
    public Map<Integer, DiskConfigInfo> find() {
        List<DiskConfigInfo> foundSeeds = new ArrayList<>();
        // A single connection serves all datastores and is closed by try-with-resources even when
        // a search throws.
        try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
            for (Map.Entry<String, List<DatastoreFolderId>> entry : foldersPerDs.entrySet()) {
                foundSeeds.addAll(findSeedDisksPerDs(vcConn, entry.getKey(), entry.getValue()));
            }
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for task to complete", e);
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for task to complete", e);
        }

        // A seed skipped anywhere (missing folder, unreadable uuid) ends here as a
        // SeedsNotFoundException listing the expected paths whose diskKey was not found.
        if (foundSeeds.size() != expectedSeeds.size()) {
            Set<Integer> foundSeedKeys = foundSeeds.stream().map(s -> s.diskKey).collect(Collectors.toSet());
            // Example: expected keys 2000, 2001 and 2002 with found keys 2000 and 2002 leave only
            // the path of the 2001 placement in badPaths.
            List<String> badPaths = expectedSeeds.stream()
                    .filter(e -> !foundSeedKeys.contains(e.diskKey))
                    .map(e -> e.diskPath)
                    .collect(Collectors.toList());

            throw new SeedsNotFoundException(badPaths);
        }

        // The disk id comes from replicationId and the seed uuid, and the storage profile from the
        // expected placement with the same diskKey. get() always finds that placement, because
        // each seed's key came from a placement lookup. toMap throws IllegalStateException if two
        // seeds share a diskKey.
        return foundSeeds.stream()
                .map(s -> new DiskConfigInfo(s.uuid, s.diskKey, s.capacity, s.vcId, s.datastore, s.fileName,
                        ReplicaDiskManagerService.generateDiskId(replicationId, s.uuid.toString()), s.diskType,
                        expectedSeeds.stream().filter(e -> e.diskKey == s.diskKey).findFirst().get().storageProfileId,
                        s.cryptoKey)
                ).collect(Collectors.toMap(s -> s.diskKey, s -> s));
    }

    /**
     * Resolves the datastore once, builds its browser stub, and concatenates the seeds of each of
     * its folders in order.
     */
    protected Collection<DiskConfigInfo> findSeedDisksPerDs(VcConnection vcConn, String dsId, List<DatastoreFolderId> folders) throws InterruptedException {
        List<DiskConfigInfo> seeds = new ArrayList<>();

        DatastoreInfo dsInfo = datastoreHelper.getDatastore(vcConn, dsId, null);
        Datastore ds = vcConn.createStub(Datastore.class, dsInfo.dsRef);
        DatastoreBrowser dsBrowser = vcConn.createStub(DatastoreBrowser.class, ds.getBrowser());

        for (DatastoreFolderId folder: folders) {
            seeds.addAll(findSeedDisksPerFolder(vcConn, vcId, dsBrowser, dsInfo, folder));
        }

        return seeds;
    }

    protected Collection<DiskConfigInfo> findSeedDisksPerFolder(VcConnection vcConn, String vcId, DatastoreBrowser dsBrowser,
                                                                DatastoreInfo dsInfo, DatastoreFolderId folder) throws InterruptedException {
        List<DiskConfigInfo> seeds = new ArrayList<>();
        // Example: datastore name "dsA" and folder path "seeds" give "[dsA] seeds".
        String fullDatastorePath = String.format("[%s] %s", dsInfo.name, folder.dsPath);
        try {
            ManagedObjectReference searchTaskMor = dsBrowser.search(fullDatastorePath, defaultSearchSpec);
            // For FileNotFound the failure handler only logs and does not throw. Any other task
            // fault is converted and thrown, which ends the whole find().
            Object result = taskHelper.awaitSuccess(searchTaskMor, vcConn.getSettings(),(e) -> {
                if (FileNotFound.class.isAssignableFrom(e.getClass())) {
                    log.debug("Path '{}' has missing elements. Skipping.", fullDatastorePath);
                } else {
                    throw exceptionConverter.convert(e);
                }
            });

            DatastoreBrowser.SearchResults sr = (DatastoreBrowser.SearchResults) result;

            // the search result may be null if no disks are found
            if (sr != null) {
                // the search result may also carry no files at all
                if (sr.getFile() != null) {
                    // Passes the instance maps explicitly, so processFoundFiles works only on what
                    // it is given.
                    seeds.addAll(processFoundFiles(sr.getFile(), vcConn, vcId, dsInfo, folder, fullDatastorePath, disksPerFolder, vmDisksByDeviceKey));
                } else {
                    log.warn("No seed disks found in {}", sr.folderPath);
                }
            }

            return seeds;
        } catch (InvalidDatastore | FileFault e) {
            log.debug("Unable to browse seed disks", e);
            throw exceptionConverter.convert(e);
        }
    }

    protected Collection<DiskConfigInfo> processFoundFiles(DatastoreBrowser.FileInfo[] files, VcConnection vcConn, String vcId, DatastoreInfo dsInfo,
                                                           DatastoreFolderId folder, String fullDatastorePath,
                                                           Map<DatastoreFolderId, List<DiskPlacement>> disksPerFolder, Map<Integer, DiskInfo> vmDisksByDeviceKey) throws InvalidDatastore, FileFault {
        // Both this key and seedPath below are folder.dsPath followed by a file name, so a search
        // hit matches a placement only when both sides produce the same string.
        Map<String, DiskPlacement> placementByPath = disksPerFolder.get(folder).stream()
                .collect(Collectors.toMap(e -> folder.dsPath + datastoreHelper.getFileNameFromPath(e.diskPath), e -> e));

        List<DiskConfigInfo> seeds = new ArrayList<>();
        for (DatastoreBrowser.FileInfo file : files) {
            //  file.path specifies the filename (+ext) of this file.
            if (file instanceof DatastoreBrowser.VmDiskInfo) {
                DatastoreBrowser.VmDiskInfo diskInfo = (DatastoreBrowser.VmDiskInfo) file;
                // Kilobytes to bytes in long arithmetic. Example: 1048576 KB gives 1073741824
                // bytes, which must equal the source disk's capacity exactly.
                long capacityBytes = diskInfo.getCapacityKb() * 1024L;
                String name = diskInfo.getPath();
                String seedPath = folder.dsPath + name;

                DiskPlacement seedPlacement = placementByPath.get(seedPath);
                // Disks in the folder that the request does not list are skipped silently.
                if (seedPlacement != null) {
                    try{
                        // Example: "[dsA] seeds" and "disk1.vmdk" give "[dsA] seeds/disk1.vmdk".
                        String fullDiskPath = fullDatastorePath + "/" + name;
                        UUID seedUuid = getDiskUUID(vcConn, dsInfo.dcRef, fullDiskPath);

                        // The seed's key id, or null when the seed carries no encryption info.
                        CryptoKeyId seedCryptoKey = diskInfo.getEncryption() != null ? diskInfo.getEncryption().keyId : null;

                        DiskInfo vmDisk = vmDisksByDeviceKey.get(seedPlacement.diskKey);

                        // The checks run in this order: source disk present, uuid when
                        // validateUuids is set, capacity, then encryption. The first failure
                        // throws BadSeedException and aborts the whole find(), unlike a
                        // FileNotFound, which skips only this disk.
                        if (vmDisk == null) {
                            log.error("Found seed '{}' with UUID({}) that is not present in the source vm.", name, seedUuid);
                            throw new BadSeedException(seedUuid, name, capacityBytes);
                        }

                        if (validateUuids && !vmDisk.uuid.equals(seedUuid)) {
                            log.error("Found seed '{}' with UUID({}) different from source disk's UUID.", name, seedUuid);
                            throw new BadSeedException(seedUuid, name, capacityBytes);
                        }

                        if (vmDisk.capacity != capacityBytes) {
                            log.error("Found seed '{}' with same UUID({}) as source, but capacity differs.", name, seedUuid);
                            throw new BadSeedException(seedUuid, name, capacityBytes);
                        }

                        // Compares only whether each side is encrypted, not which key is used. An
                        // encrypted seed is accepted for any encrypted source disk.
                        if ((vmDisk.cryptoKey == null) != (seedCryptoKey == null)) {
                            log.error("Found seed '{}' with different encryption status [{}] from the source disk [{}]. ",
                                    name, seedCryptoKey != null, vmDisk.cryptoKey != null);
                            throw new BadSeedException(seedUuid, name, capacityBytes);
                        }

                        CryptoKey cryptoKey = seedCryptoKey != null
                                ? new CryptoKey(seedCryptoKey.keyId, seedCryptoKey.providerId.id)
                                : null;

                        // The disk id and storage profile stay null here; find() fills them in.
                        // The datastore info carries the seed's folder.
                        seeds.add(new DiskConfigInfo(seedUuid, vmDisk.diskKey, capacityBytes, vcId, dsInfo.withFolder(folder.dsPath),
                                name, null, diskInfo.getDiskType().getName(), null, cryptoKey));

                    } catch (FileNotFound e) {
                        log.warn("Unable to read seed disk's uuid. Skipping disk {}", name, e);
                    }
                }
            }
        }

        return seeds;
    }

    /**
     * Builds a fresh VirtualDiskManager stub on each call and resolves the path within the
     * datacenter given by dcRef.
     */
    protected UUID getDiskUUID(VcConnection vcConnection, ManagedObjectReference dcRef, String fullDatastorePath) throws InvalidDatastore, FileFault {
        VirtualDiskManager manager = vcConnection.createStub(VirtualDiskManager.class, vcConnection.getContent().getVirtualDiskManager());
        String hexUUID = manager.queryVirtualDiskUuid(fullDatastorePath, dcRef);
        return UUID.fromString(formatHexDiskIdToStandardUUID(hexUUID));
    }


    /**
     * Strips whitespace and dashes, then regroups the first 32 word characters as 8-4-4-4-12.
     * Example: "01 23 45 67 89 ab cd ef-01 23 45 67 89 ab cd ef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef".
     */
    protected String formatHexDiskIdToStandardUUID(String hexUuid) {
        return hexUuid.replaceAll("\\s*", "")
                .replaceAll("-", "")
                .replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    /**
     * Map key pairing a datastore id with a folder path. Both fields take part in equals and
     * hashCode, with null allowed, so HashMap lookups and groupingBy treat equal pairs as one
     * folder.
     */
    protected static class DatastoreFolderId {
        public final String dsId;
        public final String dsPath;

        public DatastoreFolderId(String dsId, String dsPath) {
            this.dsId = dsId;
            this.dsPath = dsPath;
        }

        @Override
        public int hashCode() {
            // Each field folds into a 31-based hash, and a null field contributes 0.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dsId == null) ? 0 : dsId.hashCode());
            result = prime * result + ((dsPath == null) ? 0 : dsPath.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so an instance of a subclass never equals a
            // DatastoreFolderId.
            if (getClass() != obj.getClass())
                return false;
            DatastoreFolderId other = (DatastoreFolderId) obj;
            if (dsId == null) {
                if (other.dsId != null)
                    return false;
            } else if (!dsId.equals(other.dsId))
                return false;
            if (dsPath == null) {
                if (other.dsPath != null)
                    return false;
            } else if (!dsPath.equals(other.dsPath))
                return false;
            return true;
        }
    }
}
