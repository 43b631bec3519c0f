/*
 * Stores source-side replication data in two places: the generic record kept by the base
 * repository, and a SourceReplicationEntity holding the owning manager, the replicated disk UUIDs
 * as strings, the source host thumbprint, and the offline-sync and filter flags. add and remove
 * each change both stores inside one transaction. Most per-replication reads and writes go through
 * getSourceReplicationEntity, which hides a replication from a non-admin caller whose manager id
 * differs from the entity's manager. Its setters change the loaded entity without an explicit save
 * call.
 */
package com.vmware.h4.replicator.repo;

import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;
import com.vmware.h4.replicator.model.SourceReplicationEntity;
import com.vmware.h4.replicator.model.SourceReplicationRepository;
import com.vmware.h4.replicator.model.VcVm;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SourceReplicationRepo extends AbstractReplicationRepo<SourceReplication> {
    private static final Logger log = LoggerFactory.getLogger(SourceReplicationRepo.class);

    private final SourceReplicationRepository sourceReplicationRepository;

    private final ManagerRepository managerRepository;

    public SourceReplicationRepo(ReplicatorSecurityHolder securityHolder,
                                 SourceReplicationRepository sourceReplicationRepository,
                                 ManagerRepository managerRepository) {
        super(securityHolder);
        this.sourceReplicationRepository = sourceReplicationRepository;
        this.managerRepository = managerRepository;
    }

    @Override
    @Transactional
    public Optional<SourceReplicationEntity> remove(String id) {
        // The base record is removed first, then the entity is read so it can be returned before
        // it is deleted; the result is empty when no source row exists.
        super.remove(id);

        Optional<SourceReplicationEntity> result = sourceReplicationRepository.findById(id);
        sourceReplicationRepository.deleteById(id);
        return result;
    }

    @Transactional
    public void add(SourceReplication replication,
                    UUID managerId,
                    List<UUID> replicatedDiskUuids,
                    String sourceHostThumbprint) {
        // The base record is written before the source entity, both in the same transaction.
        super.add(replication);
        persistSourceReplication(replication.id, replication.vcId, replication.vmId, managerId, replicatedDiskUuids, sourceHostThumbprint);
    }

    @Transactional
    protected void persistSourceReplication(String replicationId,
                                            String vcId,
                                            String vmId,
                                            UUID managerId,
                                            List<UUID> replicatedDiskUuids,
                                            String sourceHostThumbprint) {
        // The manager is looked up by its instance id, and the disk UUIDs are stored in their
        // string form.
        ManagerEntity manager = managerRepository.findByInstanceId(managerId);
        SourceReplicationEntity entity = new SourceReplicationEntity(replicationId,
                vcId,
                vmId,
                manager,
                replicatedDiskUuids.stream().map(UUID::toString).toArray(String[]::new),
                sourceHostThumbprint);
        sourceReplicationRepository.save(entity);
    }

    @Transactional(readOnly = true)
    public Collection<String> getReplicationIds(UUID managerId) {
        return sourceReplicationRepository.findReplicationIdsByManagerInstanceId(managerId);
    }

    @Transactional(readOnly = true)
    public VcVm getReplicatedVm(String replicationId) {
        // Goes through the manager check, unlike exists.
        SourceReplicationEntity sourceReplicationEntity = getSourceReplicationEntity(replicationId);

        return sourceReplicationEntity.getReplicatedVm();
    }

    private SourceReplicationEntity getSourceReplicationEntity(String replicationId) {
        SourceReplicationEntity result = sourceReplicationRepository.findById(replicationId)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));

        // A non-admin caller from a different manager gets the same ReplicationNotFoundException
        // as for an unknown id.
        if (!securityHolder.isAdmin() && !result.getManager().getInstanceId().equals(securityHolder.getManagerId())) {
            throw new ReplicationNotFoundException(replicationId);
        }

        return result;
    }

    @Transactional
    public void startOfflineSync(String replicationId) {
        final SourceReplicationEntity replicationEntity = getSourceReplicationEntity(replicationId);
        replicationEntity.setOfflineSyncOngoing(true);
    }

    @Transactional
    public void setFilterConfigured(String replicationId) {
        final SourceReplicationEntity replicationEntity = getSourceReplicationEntity(replicationId);
        replicationEntity.setFilterConfigured(true);
    }

    @Transactional
    public void setFilterUnconfigured(String replicationId) {
        final SourceReplicationEntity replicationEntity = getSourceReplicationEntity(replicationId);
        replicationEntity.setFilterConfigured(false);
        // Also turns monitoring off on the base record.
        update(replicationId, r -> r.withMonitoring(false));
    }

    @Transactional
    public void offlineSyncStopped(String replicationId) {
        SourceReplicationEntity replicationEntity = getSourceReplicationEntity(replicationId);
        replicationEntity.setOfflineSyncOngoing(false);
    }

    @Transactional
    public String setSourceHostThumbprint(String replicationId, String sourceHostThumbprint) {
        SourceReplicationEntity sourceReplicationEntity = getSourceReplicationEntity(replicationId);
        String oldSourceHostThumbprint = sourceReplicationEntity.getSourceHostThumbprint();

        sourceReplicationEntity.setSourceHostThumbprint(sourceHostThumbprint);

        // Returns the previous thumbprint, which can be null.
        return oldSourceHostThumbprint;
    }

    @Transactional(readOnly = true)
    public List<SourceReplicationEntity> getOfflineSyncReplications() {
        return sourceReplicationRepository.findByOfflineSyncOngoingTrue();
    }

    @Transactional
    public void setReplicatedDisks(String replicationId, List<UUID> diskUuids) {
        // Replaces the whole stored list of disk UUIDs.
        getSourceReplicationEntity(replicationId)
                .setReplicatedDiskUuids(diskUuids.stream().map(UUID::toString).toArray(String[]::new));
    }

    @Transactional(readOnly = true)
    public Set<UUID> getReplicatedDisks(String replicationId) {
        // Duplicate strings collapse into one entry of the Set, and UUID.fromString throws
        // IllegalArgumentException on a malformed value.
        return Arrays.stream(getSourceReplicationEntity(replicationId).getReplicatedDiskUuids())
                .map(UUID::fromString)
                .collect(Collectors.toSet());
    }

    @Transactional(readOnly = true)
    public List<String> filterByActiveHbrFilter(UUID managerId, Collection<String> replicationIds) {
        // Returns at once for empty input, without running the repository query.
        if (replicationIds.isEmpty()) {
            return Collections.emptyList();
        }
        return sourceReplicationRepository.findReplicationsWithActiveFilter(managerId, replicationIds);
    }

    @Transactional(readOnly = true)
    public void enableMonitoring(List<String> replicationIds) {
        // Only replications that the repository reports with an active filter for the caller's
        // manager are enabled; the others are logged.
        Set<String> eligibleReplications = new HashSet<>(sourceReplicationRepository.findReplicationsWithActiveFilter(
                securityHolder.getManagerId(),
                replicationIds));

        Set<String> ineligible = new HashSet<>(replicationIds);
        // If a, b and c are requested and only a and c have an active filter, the warning lists b.
        ineligible.removeAll(eligibleReplications);

        if (ineligible.size() > 0) {
            log.warn("Cannot enable filter monitoring for replications {}", ineligible);
        }

        eligibleReplications.forEach(rId -> update(rId, rin -> rin.withMonitoring(true)));
    }

    @Transactional(readOnly = true)
    public List<SourceReplication> findAllActive() {
        // Uses the filter query with no manager or id arguments, then keeps the base records whose
        // ids appear in that result.
        Set<String> active = new HashSet<>(sourceReplicationRepository.findReplicationsWithActiveFilter());
        return findAll()
                .stream()
                .filter(r -> active.contains(r.id))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public boolean exists(String replicationId) {
        // Checks existence without the manager check that getSourceReplicationEntity applies.
        return sourceReplicationRepository.existsById(replicationId);
    }

    @Transactional
    public Set<SourceReplicationEntity> getEncryptedVmReplications() {
        // Returns the source entities whose source host thumbprint is non-null.
        return sourceReplicationRepository.findBySourceHostThumbprintNotNull();
    }
}
