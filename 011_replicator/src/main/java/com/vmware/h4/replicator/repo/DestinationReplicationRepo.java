/*
 * Stores and loads the destination side of replications, turning API objects such as placements,
 * archive settings, recovery state, crypto keys and replica disks into persistence entities and
 * back, inside Spring transactions. Writes pass through three repositories: replications, managers
 * and replica disks. Many lookups go through getDestinationReplicationEntity, which lets non-admin
 * callers see only replications owned by their own manager instance and reports any other as not
 * found. Several setters change loaded entities without calling save, so their changes rely on
 * those entities staying managed until the surrounding transaction commits.
 */
package com.vmware.h4.replicator.repo;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.exceptions.DestinationReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.DiskNotFoundException;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.ArchivePlacement;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.model.ArchiveSettingsEntity;
import com.vmware.h4.replicator.model.CryptoKeyEntity;
import com.vmware.h4.replicator.model.DatastoreRef;
import com.vmware.h4.replicator.model.DestinationRecoveryEntity;
import com.vmware.h4.replicator.model.DestinationReplicationEntity;
import com.vmware.h4.replicator.model.DestinationReplicationRepository;
import com.vmware.h4.replicator.model.FailoverPlacementEntity;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;
import com.vmware.h4.replicator.model.ReplicaDiskEntity;
import com.vmware.h4.replicator.model.ReplicaDiskRepository;
import com.vmware.h4.replicator.model.ReplicationPlacementEntity;
import com.vmware.h4.replicator.model.SourceVmInfoEntity;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DestinationReplicationRepo extends AbstractReplicationRepo<DestinationReplication> {

    /**
     * The replication repository loads and updates whole replication rows, the manager repository
     * resolves the owning manager when a replication is added, and the replica disk repository
     * serves disk-level queries and bulk updates.
     */
    protected final DestinationReplicationRepository destinationReplicationRepository;
    protected final ManagerRepository managerRepository;
    protected final ReplicaDiskRepository replicaDiskRepository;

    /**
     * The disk repository arrives as diskLocationRepository and is stored as
     * replicaDiskRepository; the security holder goes to the superclass and is read later through
     * the inherited securityHolder field.
     */
    public DestinationReplicationRepo(
            ReplicatorSecurityHolder securityHolder,
            DestinationReplicationRepository destinationReplicationRepository,
            ManagerRepository managerRepository,
            ReplicaDiskRepository diskLocationRepository) {

        super(securityHolder);

        this.destinationReplicationRepository = destinationReplicationRepository;
        this.managerRepository = managerRepository;
        this.replicaDiskRepository = diskLocationRepository;
    }

    /**
     * The superclass removal runs first and the destination row is deleted afterwards, both in one
     * transaction; the result is always empty.
     */
    @Override
    @Transactional
    public Optional<?> remove(String id) {
        super.remove(id);
        destinationReplicationRepository.deleteById(id);

        return Optional.empty();
    }

    @Transactional(readOnly = true)
    public List<String> findAllReplicationIdsForReload(){
        return destinationReplicationRepository.findAllReplicationIdsRequiringRepload();
    }

    /**
     * Gives empty both when the id is unknown and when the stored row no longer has its reload
     * flag set, so a caller can treat either case as nothing to reload.
     */
    @Transactional(readOnly = true)
    public Optional<DestinationReplicationInfo> getReplicationInfoForReload(String replicationId){
        return destinationReplicationRepository.findById(replicationId)
                .filter(r->r.isRequireReload())
                .map(r->r.toDestinationReplicationInfo());
    }

    /**
     * Goes through the ownership check, so a non-admin caller of another manager gets
     * ReplicationNotFoundException. The flag is set on the loaded entity with no save call.
     */
    @Transactional
    public void updateRequireReloadFlag(String replicationId, boolean requireReload){
        DestinationReplicationEntity entity = getDestinationReplicationEntity(replicationId);
        entity.setRequireReload(requireReload);
    }

    /**
     * Returns every stored replication converted to info objects, with no manager filter; the next
     * three finders do the same over narrower repository queries.
     */
    @Transactional(readOnly = true)
    public Collection<DestinationReplicationInfo> findAllReplications() {
        return destinationReplicationRepository.findAll()
                .stream()
                .map(r -> r.toDestinationReplicationInfo())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Collection<DestinationReplicationInfo> findNonRecovered() {
        return destinationReplicationRepository.findAllNonRecovered()
                .stream()
                .map(r -> r.toDestinationReplicationInfo())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Collection<DestinationReplicationInfo> findRecovered() {
        return destinationReplicationRepository.findAllRecovered()
                .stream()
                .map(r -> r.toDestinationReplicationInfo())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Collection<DestinationReplicationInfo> findByManagerId(UUID managerId) {
        return destinationReplicationRepository.findByManagerInstanceId(managerId)
                .stream()
                .map(r -> r.toDestinationReplicationInfo())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public UUID findManagerIdByReplicationId(String replicationId) {
        return destinationReplicationRepository.findManagerInstanceIdByReplicationId(replicationId);
    }

    @Transactional(readOnly = true)
    public long countByMovingReplica() {
        return destinationReplicationRepository.countByIsMovingReplicaTrue();
    }

    /**
     * Adds the replication through the superclass, then builds one destination entity from the
     * pieces and saves it. The owning manager is taken from the caller's security context, not
     * from the arguments. Optional pieces may be null and are then stored as null;
     * replicationPlacement and replication must not be null.
     */
    @Transactional
    public DestinationReplicationInfo add(
            DestinationReplication replication,
            ReplicationPlacement replicationPlacement,
            FailoverPlacement failoverPlacement,
            ArchiveSettings archiveSettings,
            VmConfigInfo vmConfigInfo,
            CryptoKey cryptoKey,
            RecoveryInfo recoveryInfo,
            String shadowVmId,
            String shadowVmVmxLocation) {

        // Must run before the entity is built, so the superclass state and the destination row are
        // written in the same transaction.
        add(replication);

        ManagerEntity manager = managerRepository.findByInstanceId(securityHolder.getManagerId());

        ReplicationPlacementEntity replicationPlacementEntity =
                new ReplicationPlacementEntity(
                        replicationPlacement.vcId,
                        replicationPlacement.datastoreId,
                        replicationPlacement.datastoreFolder,
                        replicationPlacement.storageProfileId);

        FailoverPlacementEntity failoverPlacementEntity = null;
        // Nested network mappings and storage profile settings are optional; when either is
        // missing, its two entity columns stay null rather than failing.
        if (failoverPlacement != null) {
            failoverPlacementEntity =
                    new FailoverPlacementEntity(
                            failoverPlacement.vmFolder,
                            failoverPlacement.resourcePool,
                            failoverPlacement.host,
                            failoverPlacement.networkMappings == null ? null : failoverPlacement.networkMappings.defaultNetwork,
                            failoverPlacement.networkMappings == null ? null : failoverPlacement.networkMappings.mappings,
                            failoverPlacement.storageProfileSettings == null ? null : failoverPlacement.storageProfileSettings.datastoreId,
                            failoverPlacement.storageProfileSettings == null ? null : failoverPlacement.storageProfileSettings.storageProfileId);
        }

        ArchiveSettingsEntity archiveSettingsEntity = null;
        // Archive settings count only when they carry a placement; settings with a null placement
        // are stored as no archive entity at all, together with their instance limits.
        if (archiveSettings != null && archiveSettings.archivePlacement != null) {
            archiveSettingsEntity =
                    new ArchiveSettingsEntity(
                            archiveSettings.archivePlacement.datastoreId,
                            archiveSettings.archivePlacement.datastoreFolder,
                            archiveSettings.maxInstances,
                            archiveSettings.maxIncrementalInstances
                    );
        }

        // When vmConfigInfo is given, its hwInfo must be non-null, because every hardware field is
        // read from it without a check.
        SourceVmInfoEntity sourceVmInfo = vmConfigInfo != null ? new SourceVmInfoEntity(
                vmConfigInfo.vmName,
                vmConfigInfo.vmGuestOs,
                vmConfigInfo.hwInfo.numCpu,
                vmConfigInfo.hwInfo.numCoresPerSocket,
                vmConfigInfo.hwInfo.memoryCapacity,
                vmConfigInfo.hwInfo. nics,
                vmConfigInfo.hwInfo.hardwareVersion
        ) : null;

        CryptoKeyEntity cryptoKeyEntity = cryptoKey != null ? new CryptoKeyEntity(cryptoKey) : null;

        DestinationRecoveryEntity recoveryEntity;

        // A missing recovery info becomes a NOT_STARTED recovery with no VM id or name, so a new
        // replication always has a recovery state.
        if (recoveryInfo == null ) {
            recoveryEntity = new DestinationRecoveryEntity(null, null, RecoveryState.NOT_STARTED);
        } else {
            recoveryEntity = new DestinationRecoveryEntity(recoveryInfo.vmId, recoveryInfo.vmName, recoveryInfo.recoveryState);
        }

        // The same failover placement entity is passed for both the failover slot and the
        // test-failover slot.
        DestinationReplicationEntity entity = new DestinationReplicationEntity(
                replication.id,
                replicationPlacementEntity,
                failoverPlacementEntity,
                failoverPlacementEntity,
                manager,
                recoveryEntity,
                sourceVmInfo,
                archiveSettingsEntity,
                cryptoKeyEntity,
                shadowVmId,
                shadowVmVmxLocation);

        return destinationReplicationRepository.save(entity).toDestinationReplicationInfo();
    }

    @Transactional(readOnly = true)
    public Collection<String> getReplicationIds(UUID managerId) {
        return destinationReplicationRepository.findReplicationIdsByManagerInstanceId(managerId);
    }

    /**
     * The placement comes from the replication row, but its disk list is a separate query that
     * returns only replicated disks, so disks not yet replicated are left out.
     */
    @Transactional(readOnly = true)
    public ReplicationPlacement getReplicationPlacement(String replicationId) {
        return getDestinationReplicationEntity(replicationId).getReplicationPlacementEntity()
                .toReplicationPlacement()
                .withDisks(replicaDiskRepository.findReplicatedDisks(replicationId)
                        .stream()
                        .map(d -> d.toDiskPlacement())
                        .collect(Collectors.toList()));
    }

    /**
     * Each side is converted only when stored; a missing failover or test placement comes back as
     * null inside the settings object.
     */
    @Transactional(readOnly = true)
    public RecoverySettings getRecoverySettings(String replicationId) {
        DestinationReplicationEntity replication = getDestinationReplicationEntity(replicationId);
        FailoverPlacementEntity failoverPlacementEntity = replication.getFailoverPlacementEntity();
        FailoverPlacementEntity testFailoverPlacementEntity = replication.getFailoverTestPlacementEntity();

        return new RecoverySettings(
                failoverPlacementEntity != null ? failoverPlacementEntity.toFailoverPlacement() : null,
                testFailoverPlacementEntity != null ? testFailoverPlacementEntity.toFailoverTestPlacement() : null);
    }

    /**
     * Builds the map from one query over all ids; ids with no matching row are simply absent from
     * the map. Unlike the single-id getter, there is no ownership check. Collectors.toMap throws
     * IllegalStateException if the query returns the same replication id twice.
     */
    @Transactional(readOnly = true)
    public Map<String, RecoverySettings> getBulkRecoverySettings(Set<String> replicationIds) {
        List<DestinationReplicationEntity> replications = destinationReplicationRepository.findReplicationsByIds(replicationIds);
        return replications
                .stream()
                .collect(Collectors.toMap(
                        DestinationReplicationEntity::getReplicationId,
                        r ->
                                new RecoverySettings(
                                        r.getFailoverPlacementEntity() != null ? r.getFailoverPlacementEntity().toFailoverPlacement() : null,
                                        r.getFailoverTestPlacementEntity() != null ? FailoverTestPlacement.toFailoverTestPlacement(r.getFailoverTestPlacementEntity().toFailoverPlacement()): null)
                        )
                );

    }

    /**
     * settings must be non-null; each of its two placements may be null. Both placements are
     * merged into the stored entities by updateRecoveryPlacement and written back with an explicit
     * save. The result is rebuilt from the merged entities, so it shows stored fields that the
     * request left untouched.
     */
    @Transactional
    public RecoverySettings setRecoverySettings(String replicationId, RecoverySettings settings) {
        DestinationReplicationEntity replication = getDestinationReplicationEntity(replicationId);

        // A null placement in settings keeps the stored entity unchanged, or stores a new empty
        // one when none existed, so this call cannot remove a placement.
        FailoverPlacementEntity failoverPlacement = updateRecoveryPlacement(settings.failoverPlacement, replication.getFailoverPlacementEntity());
        FailoverPlacementEntity testPlacement = updateRecoveryPlacement(settings.testPlacement, replication.getFailoverTestPlacementEntity());

        replication.setFailoverPlacementEntity(failoverPlacement);
        replication.setFailoverTestPlacementEntity(testPlacement);

        destinationReplicationRepository.save(replication);

        return new RecoverySettings(failoverPlacement != null ? failoverPlacement.toFailoverPlacement() : null,
                testPlacement != null ? testPlacement.toFailoverTestPlacement() : null);
    }


    /**
     * Merges an API placement into an entity, creating an empty entity when none is stored. Host,
     * folder and resource pool are always overwritten, even with nulls. Network fields change only
     * when mappings are given. Storage fields are cleared when no storage settings are given.
     * Example: stored datastore "ds1", incoming placement with networkMappings set and
     * storageProfileSettings null gives new network values and datastoreId null.
     */
    private FailoverPlacementEntity updateRecoveryPlacement(FailoverPlacement placement, FailoverPlacementEntity failoverPlacement){
        if (failoverPlacement == null) {
            failoverPlacement = new FailoverPlacementEntity();
        }
        // Returns before any field is touched, so a null placement still yields a non-null entity
        // for the caller to store.
        if (placement == null) {
            return failoverPlacement;
        }

        failoverPlacement.setHost(placement.host);
        failoverPlacement.setVmFolder(placement.vmFolder);
        failoverPlacement.setResourcePool(placement.resourcePool);
        // Missing network mappings keep the old default network and mappings rather than clearing
        // them, unlike the storage branch below.
        if(placement.networkMappings != null) {
            failoverPlacement.setDefaultNetwork(placement.networkMappings.defaultNetwork);
            failoverPlacement.setNetworkMappings(placement.networkMappings.mappings);
        }
        if (placement.storageProfileSettings != null) {
            failoverPlacement.setDatastoreId(placement.storageProfileSettings.datastoreId);
            failoverPlacement.setStorageProfileId(placement.storageProfileSettings.storageProfileId);
        } else {
            failoverPlacement.setDatastoreId(null);
            failoverPlacement.setStorageProfileId(null);
        }
        return failoverPlacement;
    }

    /**
     * A FailoverTestPlacement is first converted to a FailoverPlacement so both placement types
     * share one merge path and one entity type.
     */
    private FailoverPlacementEntity updateRecoveryPlacement(FailoverTestPlacement placement, FailoverPlacementEntity failoverPlacement) {
        return updateRecoveryPlacement(FailoverTestPlacement.toFailoverPlacement(placement), failoverPlacement);
    }

    /**
     * Null when the replication has no failover placement; an unknown or foreign id throws
     * ReplicationNotFoundException.
     */
    @Transactional(readOnly = true)
    public FailoverPlacement getFailoverPlacement(String replicationId) {
        FailoverPlacementEntity failoverPlacementEntity = getDestinationReplicationEntity(replicationId)
                .getFailoverPlacementEntity();
        return failoverPlacementEntity == null ? null : failoverPlacementEntity.toFailoverPlacement();
    }

    /**
     * Null when no archive settings entity is stored, which is also how add stores settings that
     * had no archive placement.
     */
    @Transactional(readOnly = true)
    public ArchiveSettings getArchiveSettings(String replicationId) {
        ArchiveSettingsEntity archiveSettingsEntity = getDestinationReplicationEntity(replicationId)
                .getArchiveSettingsEntity();
        return archiveSettingsEntity == null ? null : archiveSettingsEntity.toArchiveSettings();
    }


    @Transactional(readOnly = true)
    public DestinationReplicationInfo getDestinationReplicationInfo(String replicationId) {
        return getDestinationReplicationEntity(replicationId).toDestinationReplicationInfo();
    }

    /**
     * Loads all requested replications with their placements in one query and keys the result by
     * replication id. Each disk list is built from the entity's own disk collection with no
     * filter, whereas getReplicationPlacement lists only replicated disks. There is no ownership
     * check, and ids without a row are left out.
     */
    @Transactional(readOnly = true)
    public Map<String, ReplicationPlacement> getReplicationPlacements(Set<String> ids) {
        return destinationReplicationRepository.findReplicationsWithPlacement(ids)
                .stream()
                .collect(Collectors.toMap(DestinationReplicationEntity::getReplicationId,
                        r -> r.getReplicationPlacementEntity()
                                .toReplicationPlacement()
                                .withDisks(r.getDisks()
                                        .stream()
                                        .map(d -> d.toDiskPlacement())
                                        .collect(Collectors.toList()))
                ));
    }

    /**
     * Creates one disk entity per info, each pointing back to the owning replication entity, and
     * adds them all to the replication's disk collection. Each disk crypto key is copied through
     * its key id and provider id. Disks already in the collection are kept.
     */
    @Transactional
    public void addDisks(String replicationId, Collection<ReplicaDiskInfo> createdDisks) {
        DestinationReplicationEntity entity = destinationReplicationRepository.findById(replicationId).orElse(null);

        entity.getDisks().addAll(createdDisks
                .stream()
                .map(disk -> new ReplicaDiskEntity(
                        disk.diskId, disk.vcId, disk.datastoreId, disk.datastorePath, entity, disk.isSeedDisk, disk.isReplicated, disk.hbrDiskId, disk.diskKey, disk.capacity, disk.diskType, disk.storageProfileId,
                        disk.cryptoKey != null ? new CryptoKeyEntity(disk.cryptoKey.keyId, disk.cryptoKey.providerId) : null
                ))
                .collect(Collectors.toSet()));
    }

    /**
     * An empty disk list returns before the repository call, so no bulk update is issued when
     * there is nothing to change.
     */
    @Transactional
    public void updateReplicatedFlag(String replicationId, Collection<UUID> disks, boolean replicated) {
        if (disks.isEmpty()) {
            return;
        }

        replicaDiskRepository.updateReplicatedFlag(replicationId, disks, replicated);
    }

    /**
     * Matches each updated disk to a stored disk by disk id and changes only its location fields
     * (vCenter, datastore, path, storage profile); all other disk fields stay as stored.
     */
    @Transactional
    public void updateDisks(String replicationId, Collection<ReplicaDiskInfo> updatedDisks) {
        DestinationReplicationEntity replicationEntity = destinationReplicationRepository.findById(replicationId).orElseThrow(() -> new ReplicationNotFoundException(replicationId));
        // Collectors.toMap throws IllegalStateException if two stored disks of this replication
        // share a disk id.
        Map<UUID, ReplicaDiskEntity> persistedByUuid = replicationEntity.getDisks().stream().collect(Collectors.toMap(e -> e.getDiskId(), e -> e));

        for (ReplicaDiskInfo updatedDisk : updatedDisks) {
            ReplicaDiskEntity diskEntity = persistedByUuid.get(updatedDisk.diskId);
            // The first unknown disk id throws DiskNotFoundException; disks handled before it in
            // the loop have already been changed on their entities.
            if (diskEntity == null) {
                throw new DiskNotFoundException(updatedDisk.diskId.toString());
            }

            diskEntity.setVcId(updatedDisk.vcId);
            diskEntity.setDatastoreId(updatedDisk.datastoreId);
            diskEntity.setDatastorePath(updatedDisk.datastorePath);
            diskEntity.setStorageProfileId(updatedDisk.storageProfileId);
        }
    }

    /**
     * Throws DiskNotFoundException when no disk has this hbr disk id, so callers never receive
     * null.
     */
    @Transactional(readOnly = true)
    public ReplicaDiskInfo getDiskByHbrDiskId(String hbrDiskId) {
        Optional<ReplicaDiskEntity> replicaDisk = replicaDiskRepository.findByHbrDiskId(hbrDiskId);
        if (!replicaDisk.isPresent()) {
            throw new DiskNotFoundException(hbrDiskId);
        }

        return replicaDisk.get().toReplicaDiskInfo();
    }

    /**
     * Removes disks by hbr disk id, grouping the work by owning replication so each replication is
     * loaded once. Each pass takes any remaining id, loads the replication that owns it and
     * removes every disk of that replication whose id is still pending. Example: ids {a, b, c},
     * where replication R owns a and b and c matches nothing: the first pass loads R and removes a
     * and b, the second finds no owner for c and drops it, so three ids need two queries.
     */
    @Transactional
    public void removeDisksByHbrDiskIds(Set<String> hbrDiskIds) {
        // Works on a copy so the caller's set is never changed while ids are crossed off.
        Set<String> hbrDiskIdsLeft = new HashSet<>(hbrDiskIds);

        while (!hbrDiskIdsLeft.isEmpty()) {
            String firstFoundDisk = hbrDiskIdsLeft.stream().findFirst().get();

            Optional<DestinationReplicationEntity> replication = destinationReplicationRepository.findByDisksHbrDiskId(firstFoundDisk);
            // An id with no owning replication is dropped so the loop still shrinks the pending
            // set and ends.
            if (!replication.isPresent()) {
                // return value of remove() is ignored and it's ok
                hbrDiskIdsLeft.remove(firstFoundDisk);
                continue;
            }

            // The filter reads the pending set, so disks of this replication that were not
            // requested stay in its collection.
            List<ReplicaDiskEntity> entitiesToRemove = replication.get().getDisks()
                    .stream()
                    .filter(diskEntity -> hbrDiskIdsLeft.contains(diskEntity.getHbrDiskId()))
                    .collect(Collectors.toList());

            replication.get().getDisks().removeAll(entitiesToRemove);
            // Removes the handled ids from the pending set; this includes the id picked at the
            // start of the pass, which ends the loop once every id is handled.
            hbrDiskIdsLeft.removeAll(entitiesToRemove.stream().map(entity -> entity.getHbrDiskId()).collect(Collectors.toSet()));
        }
    }

    /**
     * Deletes through one bulk repository statement scoped to the replication, with no check on
     * how many rows were removed.
     */
    @Transactional
    public void removeDisks(String replicationId, List<UUID> diskUuids) {
        replicaDiskRepository.bulkDelete(replicationId, diskUuids);
    }

    /**
     * This and the next four getters all run one repository query and convert each row through
     * toReplicaDiskInfos; they differ only in which disks the query selects.
     */
    @Transactional(readOnly = true)
    public List<ReplicaDiskInfo> getAllDisks(String replicationId) {
        List<ReplicaDiskEntity> disks = replicaDiskRepository.findAllDisks(replicationId);
        return toReplicaDiskInfos(disks);
    }

    @Transactional(readOnly = true)
    public List<ReplicaDiskInfo> getReplicatedDisks(String replicationId) {
        List<ReplicaDiskEntity> disks = replicaDiskRepository.findReplicatedDisks(replicationId);
        return toReplicaDiskInfos(disks);
    }

    @Transactional(readOnly = true)
    public List<ReplicaDiskInfo> findAllReplicatedDisksByManagerInstanceId(UUID managerId) {
        List<ReplicaDiskEntity> disks = replicaDiskRepository.findAllReplicatedDisksByManagerInstanceId(managerId);
        return toReplicaDiskInfos(disks);
    }

    @Transactional(readOnly = true)
    public List<ReplicaDiskInfo> getDisksCreatedByH4(String replicationId) {
        List<ReplicaDiskEntity> disks = replicaDiskRepository.findDisksCreatedByH4(replicationId);
        return toReplicaDiskInfos(disks);
    }

    @Transactional(readOnly = true)
    public List<ReplicaDiskInfo> getAllSeedDisks() {
        List<ReplicaDiskEntity> disks = replicaDiskRepository.findAllSeedDisks();
        return toReplicaDiskInfos(disks);
    }

    /**
     * Replaces the whole recovery entity with the given VM id, name and state rather than merging
     * fields, so null arguments clear what was stored. Throws ReplicationNotFoundException for an
     * unknown id and returns the saved state.
     */
    @Transactional
    public DestinationReplicationInfo updateDestinationRecoveryInfo(
            String replicationId,
            String vmId,
            String vmName,
            RecoveryState recoveryState,
            boolean clearShadowVmVmxLocation) {
        DestinationReplicationEntity entity = destinationReplicationRepository.findById(replicationId)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));

        entity.setRecoveryEntity(new DestinationRecoveryEntity(vmId, vmName, recoveryState));

        // The shadow VM's VMX location is cleared only on request; the shadow VM id is never
        // touched here.
        if (clearShadowVmVmxLocation) {
            entity.setShadowVmVmxLocation(null);
        }

        return destinationReplicationRepository.save(entity).toDestinationReplicationInfo();
    }

    /**
     * Refreshes source VM info and disk capacities for many replications in one lookup, keyed by
     * each config's replication id. Configs whose replication is not stored are ignored. Every
     * config needs non-null hwInfo and hwInfo.disks.
     */
    @Transactional
    public void updateSourceVmInfo(List<VmConfigInfo> vmConfigs){
        // Two configs for the same replication id make Collectors.toMap throw
        // IllegalStateException, so no replication is updated.
        Map<String, VmConfigInfo> vmConfigsMap = vmConfigs.stream()
                .collect(Collectors.toMap(
                        config-> config.vmRef.replicationId,
                        Function.identity()));
        List<DestinationReplicationEntity> replication = destinationReplicationRepository.findAllById(vmConfigsMap.keySet());
        replication.forEach(rep->{
            VmConfigInfo config = vmConfigsMap.get(rep.getReplicationId());
            rep.setSourceVmInfoEntity(new SourceVmInfoEntity(
                    config.vmName,
                    config.vmGuestOs,
                    config.hwInfo.numCpu,
                    config.hwInfo.numCoresPerSocket,
                    config.hwInfo.memoryCapacity,
                    config.hwInfo.nics,
                    config.hwInfo.hardwareVersion));
            // Disks are matched by uuid against stored disk ids; a duplicate uuid in one config
            // throws from toMap.
            Map<UUID, DiskInfo> diskInfoMap = config.hwInfo.disks
                    .stream()
                    .collect(Collectors.toMap(d-> d.uuid, d-> d));
            rep.getDisks().forEach( disk-> {
                DiskInfo diskInfo = diskInfoMap.get(disk.getDiskId());
                // Stored disks missing from the reported config keep their old capacity; reported
                // disks with no stored match are ignored.
                if(diskInfo != null){
                    disk.setCapacity(diskInfo.capacity);
                }
            });
        });
    }


    /**
     * Uses the repository's row count to detect an unknown replication: zero updated rows throws
     * ReplicationNotFoundException.
     */
    @Transactional
    public void setMovingReplica(String replicationId, boolean moving) {
        int changed = destinationReplicationRepository.updateMovingReplica(replicationId, moving);
        if (changed <= 0) {
            throw new ReplicationNotFoundException(replicationId);
        }
    }

    /**
     * A null argument leaves stored archive settings untouched, while settings without a placement
     * clear them: all four columns, instance limits included, are written as null. Example:
     * archivePlacement null with maxInstances 5 stores maxInstances null.
     */
    @Transactional
    public void updateArchiveSettings(String replicationId, ArchiveSettings archiveSettings) {
        if (archiveSettings == null) {
            return;
        }

        String datastoreId = null;
        String datastoreFolder = null;
        Integer maxInstances = null;
        Integer maxIncrementalInstances = null;

        if (archiveSettings.archivePlacement != null) {
            ArchivePlacement placement = archiveSettings.archivePlacement;
            datastoreId = placement.datastoreId;
            datastoreFolder = placement.datastoreFolder;
            maxInstances = archiveSettings.maxInstances;
            maxIncrementalInstances = archiveSettings.maxIncrementalInstances;
        }

        int updated = destinationReplicationRepository.updateArchiveSettings(replicationId, datastoreId, datastoreFolder, maxInstances, maxIncrementalInstances);
        // Zero updated rows means no replication with this id, reported as
        // ReplicationNotFoundException.
        if (updated <= 0) {
            throw new ReplicationNotFoundException(replicationId);
        }
    }

    /**
     * Unlike setMovingReplica and updateArchiveSettings, the repository's result is ignored, so an
     * unknown id passes without error; the same holds for updateShadowVmVmxLocation.
     */
    @Transactional
    public void updateShadowVmId(String replicationId, String shadowVmId) {
        destinationReplicationRepository.updateShadowVmId(replicationId, shadowVmId);
    }

    @Transactional
    public void updateShadowVmVmxLocation(String replicationId, String shadowVmVmxLocation) {
        destinationReplicationRepository.updateShadowVmVmxLocation(replicationId, shadowVmVmxLocation);
    }

    /**
     * Goes through the ownership check and returns null when the replication has no VM-level
     * crypto key.
     */
    @Transactional(readOnly = true)
    public CryptoKey getVmCryptoKey(String replicationId) {
        CryptoKeyEntity cryptoKeyEntity = getDestinationReplicationEntity(replicationId).getCryptoKeyEntity();
        return cryptoKeyEntity != null ? cryptoKeyEntity.toCryptoKey() : null;
    }

    /**
     * Gathers everything stored for one replication into a single DetachedReplication. Replication
     * placement, archive settings and recovery info come from the info conversion, while failover
     * placement, crypto key and shadow VM fields come from the entity. An unknown id throws
     * DestinationReplicationNotFoundException rather than the ReplicationNotFoundException used
     * elsewhere.
     */
    @Transactional
    public DetachedReplication getDetachedReplication(String replicationId) {
        DestinationReplicationEntity replicationEntity = destinationReplicationRepository.findById(replicationId)
                .orElseThrow(() -> new DestinationReplicationNotFoundException(replicationId));

        DestinationReplicationInfo replicationInfo = replicationEntity.toDestinationReplicationInfo();

        FailoverPlacement failoverPlacement = replicationEntity.getFailoverPlacementEntity() == null
                ? null : replicationEntity.getFailoverPlacementEntity().toFailoverPlacement();

        CryptoKey cryptoKey = replicationEntity.getCryptoKeyEntity() == null
                ? null : replicationEntity.getCryptoKeyEntity().toCryptoKey();

        // getAllDisks is called on this instance rather than through the Spring proxy, so it runs
        // inside this method's transaction instead of starting its own read-only one.
        return new DetachedReplication(replicationId,
                replicationInfo.replicationPlacement,
                failoverPlacement,
                getAllDisks(replicationId),
                replicationInfo.archiveSettings,
                cryptoKey,
                replicationInfo.recoveryInfo,
                replicationEntity.getShadowVmId(),
                replicationEntity.getShadowVmVmxLocation());
    }

    /**
     * The transformer receives the stored placement and returns the wanted one. Only vCenter id,
     * datastore id, folder and storage profile are copied back, so any disks or other fields the
     * transformer sets are discarded. The return value is rebuilt from the entity and so shows
     * what is actually stored.
     */
    @Transactional
    public ReplicationPlacement updateReplicationPlacement(String replicationId, Function<ReplicationPlacement, ReplicationPlacement> transformer) {
        DestinationReplicationEntity replicationEntity = destinationReplicationRepository.findById(replicationId)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
        ReplicationPlacementEntity placementEntity = replicationEntity.getReplicationPlacementEntity();
        ReplicationPlacement updated = transformer.apply(placementEntity.toReplicationPlacement());

        placementEntity.setVcId(updated.vcId);
        placementEntity.setDatastoreId(updated.datastoreId);
        placementEntity.setFolder(updated.datastoreFolder);
        placementEntity.setStorageProfileId(updated.storageProfileId);
        return placementEntity.toReplicationPlacement();
    }

    /**
     * Lists, for one manager's non-recovered replications, every datastore in use, grouped as
     * vCenter id to datastore id to the crypto keys used on it. Three sources feed one map:
     * replica placement datastores with the VM key, archive datastores with no keys, and replica
     * disk datastores with each disk's key. Example: two replications on vc1/ds1, one with key K,
     * plus a keyless disk on vc1/ds2 give {vc1: {ds1: [K], ds2: []}}.
     */
    @Transactional(readOnly = true)
    public Map<String, Map<String, Set<CryptoKey>>> getUsedDatastores(UUID managerId) {
        List<DestinationReplicationEntity> replications = destinationReplicationRepository.findAllNonRecoveredByManagerInstanceId(managerId);

        // Collects keys per vCenter and datastore pair first; repeated pairs from several
        // replications or disks merge into one entry, and insertion order is kept for the grouping
        // step.
        Map<DatastoreRef, Set<CryptoKey>> dsRefToCryptoKeys = new LinkedHashMap<>();
        replications.stream().forEach(r -> {
            DatastoreRef dsRef = new DatastoreRef(r.getReplicationPlacementEntity().getVcId(), r.getReplicationPlacementEntity().getDatastoreId());
            CryptoKey cryptoKey = r.getCryptoKeyEntity() != null ? r.getCryptoKeyEntity().toCryptoKey() : null;

            // The datastore is recorded even when it has no key, so unencrypted datastores still
            // appear with an empty set.
            dsRefToCryptoKeys.putIfAbsent(dsRef, new HashSet<CryptoKey>());
            if (cryptoKey != null) {
                dsRefToCryptoKeys.get(dsRef).add(cryptoKey);
            }
        });
        replications.stream().filter(r -> r.getArchiveSettingsEntity() != null && r.getArchiveSettingsEntity().getArchiveDatastoreId() != null)
                .forEach(r -> {
                    // Archive datastores take the vCenter id of the replication placement, and
                    // only the datastore is recorded, with no keys added.
                    DatastoreRef dsRef = new DatastoreRef(r.getReplicationPlacementEntity().getVcId(), r.getArchiveSettingsEntity().getArchiveDatastoreId());
                    dsRefToCryptoKeys.putIfAbsent(dsRef, new HashSet<CryptoKey>());
                });

        replications = null; // free some memory
        // Disks may sit on datastores other than their replication's placement datastore, so they
        // are read in a separate query and added to the same map.
        List<ReplicaDiskEntity> disks = replicaDiskRepository.findAllNonRecoveredDisksByManagerInstanceId(managerId);
        disks.stream().forEach(d -> {
            DatastoreRef dsRef = new DatastoreRef(d.getVcId(), d.getDatastoreId());
            CryptoKey cryptoKey = d.getCryptoKeyEntity() != null ? d.getCryptoKeyEntity().toCryptoKey() : null;

            dsRefToCryptoKeys.putIfAbsent(dsRef, new HashSet<CryptoKey>());
            if (cryptoKey != null) {
                dsRefToCryptoKeys.get(dsRef).add(cryptoKey);
            }
        });
        disks = null;

        // Regroups the flat pair map into two levels: the outer map has no defined order, and each
        // inner map keeps the first-seen order of its datastores.
        Map<String, Map<String, Set<CryptoKey>>> result = new HashMap<>();

        dsRefToCryptoKeys.entrySet().forEach( e -> {
            DatastoreRef dsRef = e.getKey();
            Set<CryptoKey> cryptoKeys = e.getValue();

            result.putIfAbsent(dsRef.vcId, new LinkedHashMap<>());
            result.get(dsRef.vcId).putIfAbsent(dsRef.datastoreId, new HashSet<>());
            // Keys are added with addAll into one set per datastore, so a key shared by several
            // replications appears only once per datastore.
            result.get(dsRef.vcId).get(dsRef.datastoreId).addAll(cryptoKeys);
        });

        return result;
    }

    /**
     * Empty for an unknown id; no ownership check is made.
     */
    @Transactional(readOnly = true)
    public Optional<RecoveryInfo> findRecoveryState(String replicationId) {
        return destinationReplicationRepository.findById(replicationId).map(r-> r.getRecoveryInfo());
    }

    private List<ReplicaDiskInfo> toReplicaDiskInfos(List<ReplicaDiskEntity> entities) {
        return entities.stream()
                .map(disk -> disk.toReplicaDiskInfo())
                .collect(Collectors.toList());
    }

    /**
     * Every lookup through here applies the visibility rule: admins see any replication, other
     * callers only those of the manager in their security context. A foreign replication throws
     * the same ReplicationNotFoundException as a missing one, so callers cannot tell the two
     * apart.
     */
    private DestinationReplicationEntity getDestinationReplicationEntity(String replicationId) {
        DestinationReplicationEntity result = destinationReplicationRepository.findById(replicationId)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));

        if (!securityHolder.isAdmin() && !result.getManager().getInstanceId().equals(securityHolder.getManagerId())) {
            throw new ReplicationNotFoundException(replicationId);
        }

        return result;
    }
}
