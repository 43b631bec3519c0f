/*
 * Persists the source side of dm-based replications and maps JPA entities to the info and model
 * objects callers use. It keeps the replication row, its manager link, its disks with their change
 * ids, and one sync record with its forward tasks. Each public method runs in a Spring
 * transaction. Several of them change managed entities without calling save, so the changes are
 * written when the transaction commits. Lookups by id throw SourceReplicationNotFoundException
 * when no row exists.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.manager.api.exceptions.SourceReplicationNotFoundException;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.VmDiskInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.h4dm.jpa.DmForwardTaskEntity;
import com.vmware.h4.replicator.h4dm.jpa.DmSourceDiskEntity;
import com.vmware.h4.replicator.h4dm.jpa.DmSyncEntity;
import com.vmware.h4.replicator.h4dm.jpa.SourceDmReplicationEntity;
import com.vmware.h4.replicator.h4dm.jpa.SourceDmReplicationRepository;
import com.vmware.h4.replicator.h4dm.model.DmSourceDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmSync;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SourceDmReplicationRepo {
    private static final Logger log = LoggerFactory.getLogger(SourceDmReplicationRepo.class);

    @Autowired
    protected SourceDmReplicationRepository repository;
    @Autowired
    protected ManagerRepository managerRepository;

    /**
     * Adds replication for the given manager.
     *
     * @return added replication
     */
    @Transactional
    public SourceDmReplicationInfo add(SourceDmReplicationSettings settings, UUID managerId) {
        ManagerEntity manager = managerRepository.findByInstanceId(managerId);
        SourceDmReplicationEntity entity = new SourceDmReplicationEntity(settings.replicationId, settings.vcId, settings.vmId, manager);

        // The entity returned by save is the one converted, so the result reflects what was
        // stored.
        return toSourceDmReplicationInfo(repository.save(entity));
    }

    /**
     * Deletes replication by id.
     *
     * @param replicationId ID of replication which needs removed
     */
    @Transactional
    public void delete(String replicationId) {
        repository.deleteById(replicationId);
    }

    @Transactional(readOnly = true)
    public SourceDmReplicationInfo getReplicationById(String replicationId) {
        return toSourceDmReplicationInfo(getById(replicationId));
    }

    @Transactional(readOnly = true)
    public SourceDmReplicationInfo getReplication(String replicationId, UUID managerId) {
        // Scoped to the manager, so a replication owned by a different manager is reported as not
        // found.
        SourceDmReplicationEntity entity = repository.findByIdAndManagerId(replicationId, managerId)
                .orElseThrow(() -> new SourceReplicationNotFoundException(replicationId));
        return toSourceDmReplicationInfo(entity);
    }

    @Transactional(readOnly = true)
    public List<DmSourceDiskInfo> getDisks(String replicationId) {
        return getById(replicationId).getDisks()
                .stream()
                .map(this::toSourceDiskInfo)
                .collect(Collectors.toList());
    }

    /**
     * Attempts to synchronize stored disk information with current state.
     * Removes any disk which is not present any more, adds newly present disks, retains those which
     * already existed.
     *
     * @param replicationId id of replication
     * @param disks disks which are currently present for this replication
     * @return up-to-date list of disks for this replication
     */
    @Transactional
    public List<DmSourceDiskInfo> updateReplicatedDisks(String replicationId, List<VmDiskInfo> disks) {
        // The entity is managed, so removing and adding disks below changes what is stored at
        // commit without an explicit save.
        SourceDmReplicationEntity entity = getById(replicationId);

        List<DmSourceDiskEntity> persistedDisks = entity.getDisks();
        // Keyed by disk uuid; two current disks with the same uuid make toMap throw
        // IllegalStateException.
        Map<UUID, VmDiskInfo> currentDisks = disks.stream()
                .collect(Collectors.toMap(d -> d.uuid, d -> d));

        for (Iterator<DmSourceDiskEntity> it = persistedDisks.iterator(); it.hasNext();) {
            DmSourceDiskEntity de = it.next();

            // remove both tests membership and consumes the entry. Example: stored {A, B} and
            // current {B, C}. A returns null and is dropped, B is kept and leaves the map, and
            // only C remains to be added.
            if (currentDisks.remove(de.getDiskUuid()) == null) {
                it.remove();
            }
        }

        // disks from `currentDisks` are disks which were not present so far
        currentDisks.forEach((k, v) -> entity.addDisk(v.diskKey, v.uuid));

        // persistedDisks were left from removal
        return entity.getDisks().stream().map(this::toSourceDiskInfo).collect(Collectors.toList());
    }

    /**
     * Updates changeIds of disks provided as a `diskUuid`:`changeId` map
     */
    @Transactional
    public void updateDiskChangeIds(String replicationId, Map<UUID, String> diskChangeIds) {
        SourceDmReplicationEntity entity = getById(replicationId);
        // Disks whose uuid is absent from the map get a null changeId, because Map.get returns
        // null for a missing key.
        entity.getDisks().forEach(d -> d.setChangeId(diskChangeIds.get(d.getDiskUuid())));
    }

    @Transactional
    public SourceDmReplicationInfo updateState(String replicationId, SourceReplicationState.State state) {
        SourceDmReplicationEntity entity = getById(replicationId);
        // No save call; the state change on the managed entity is flushed at commit.
        entity.setState(state);
        return toSourceDmReplicationInfo(entity);
    }

    @Transactional(readOnly = true)
    public List<SourceDmReplicationInfo> findAllByManagerId(UUID managerId) {
        return repository.findAllByManagerId(managerId).stream()
                .map(this::toSourceDmReplicationInfo)
                .collect(Collectors.toList());
    }

    /**
     * Updates sync info of this source replication.
     *
     * @return updated sync info
     */
    @Transactional
    public DmSync updateSyncInfo(String replicationId, UUID syncId, String snapshotId, boolean disksOnly, int forwardsCount) {
        SourceDmReplicationEntity replicationEntity = repository.findById(replicationId)
                .orElseThrow(() -> new SourceReplicationNotFoundException(replicationId));
        // The sync record is created lazily the first time a sync is recorded for this
        // replication.
        if (replicationEntity.getSync() == null) {
            replicationEntity.setSync(new DmSyncEntity());
        }
        DmSyncEntity syncEntity = replicationEntity.getSync();
        syncEntity.setSyncId(syncId);
        syncEntity.setSnapshotId(snapshotId);
        syncEntity.setDisksOnly(disksOnly);

        // Creates forwardsCount tasks, each with a fresh random UUID and linked to the
        // replication; 0 gives an empty list, and a negative count makes limit throw
        // IllegalArgumentException.
        List<DmForwardTaskEntity> forwardTasks = Stream.generate(() -> UUID.randomUUID())
                .limit(forwardsCount)
                .map(id -> new DmForwardTaskEntity(id, replicationEntity))
                .collect(Collectors.toList());
        // Replaces any forward tasks left from an earlier sync with the newly generated set.
        syncEntity.setForwardTasks(forwardTasks);

        return toDmSync(replicationEntity);
    }

    @Transactional(readOnly = true)
    public Optional<DmSync> findSyncByReplicationId(String replicationId) {
        // Empty both when the replication is missing and when toDmSync returns null, since
        // Optional.map turns null into empty.
        return repository.findById(replicationId).map(this::toDmSync);
    }

    @Transactional
    public void deleteSyncByReplicationId(String replicationId) {
        // Does nothing when the replication or its sync record is missing; otherwise the sync
        // entity's own clear does the work.
        repository.findById(replicationId)
                .map(re -> re.getSync())
                .ifPresent(s -> s.clear());
    }

    protected DmSync toDmSync(SourceDmReplicationEntity replicationEntity) {
        DmSyncEntity entity =  replicationEntity.getSync();
        // A sync record without a syncId counts the same as no sync at all.
        if (entity == null || entity.getSyncId() == null) return null;
        // A null forward-task collection is reported as an empty list rather than null.
        List<UUID> forwardTasks = entity.getForwardTasks() == null ? Collections.emptyList() :
                entity.getForwardTasks().stream().map(e -> e.getId()).collect(Collectors.toList());
        return new DmSync(entity.getSyncId(), replicationEntity.getId(), entity.getSnapshotId(),
                replicationEntity.getManager().getInstanceId(), entity.getDisksOnly(), forwardTasks);
    }

    /**
     * Shared lookup for the methods above that need an existing replication.
     */
    protected SourceDmReplicationEntity getById(String replicationId) {
        return repository.findById(replicationId).orElseThrow(() -> new SourceReplicationNotFoundException(replicationId));
    }

    protected SourceDmReplicationInfo toSourceDmReplicationInfo(SourceDmReplicationEntity entity) {
        // The manager is exposed by its instance id, the same id used by findAllByManagerId and
        // getReplication.
        return new SourceDmReplicationInfo(entity.getId(), entity.getVcId(), entity.getVmId(), entity.getManager().getInstanceId(), entity.getState());
    }

    protected DmSourceDiskInfo toSourceDiskInfo(DmSourceDiskEntity entity) {
        return new DmSourceDiskInfo(entity.getDiskKey(), entity.getDiskUuid(), entity.getChangeId());
    }
}
