/*
 * Spring Data queries over replica disks. They select disks by replication id or by owning manager
 * instance id, filter on the seed and replicated flags, and bulk-delete or bulk-update one
 * replication's disks.
 */
package com.vmware.h4.replicator.model;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ReplicaDiskRepository extends JpaRepository<ReplicaDiskEntity, String> {

    Optional<ReplicaDiskEntity> findByHbrDiskId(String hbrId);

    @Query("select d from ReplicaDiskEntity d where d.replication.replicationId = ?1")
    List<ReplicaDiskEntity> findAllDisks(String replicationId);

    /**
     * The path through replication and recoveryEntity forms an implicit inner join, so only disks
     * whose replication has a recovery entity are considered.
     */
    @Query("select d from ReplicaDiskEntity d where d.replication.recoveryEntity.recoveryState is not 'COMPLETE' and d.replication.manager.instanceId = ?1")
    List<ReplicaDiskEntity> findAllNonRecoveredDisksByManagerInstanceId(UUID managerInstanceId);

    /**
     * Non-seed disks only. A row whose isSeedDisk is null matches neither this query nor
     * findAllSeedDisks, because an SQL comparison with null is never true.
     */
    @Query("select d from ReplicaDiskEntity d where d.replication.replicationId = ?1 and d.isSeedDisk = false")
    List<ReplicaDiskEntity> findDisksCreatedByH4(String replicationId);

    @Modifying
    @Query("delete from ReplicaDiskEntity d where d.replication.id = ?1 and d.diskId in ?2")
    void bulkDelete(String replicationId, List<UUID> disksId);

    /**
     * Bulk update that sets the flag, the third parameter, on the listed disks of one replication.
     * Like bulkDelete, it needs a transaction and skips entities already loaded, which keep their
     * old isReplicated value.
     */
    @Modifying
    @Query("update ReplicaDiskEntity d set d.isReplicated = ?3 where d.replication.replicationId = ?1 and d.diskId in ?2")
    void updateReplicatedFlag(String replicationId, Collection<UUID> disksId, boolean isReplicated);

    @Query("select d from ReplicaDiskEntity d where d.replication.replicationId = ?1 and d.isReplicated = TRUE")
    List<ReplicaDiskEntity> findReplicatedDisks(String replicationId);

    @Query("select d from ReplicaDiskEntity d where d.replication.manager.instanceId = ?1 and d.isReplicated = TRUE")
    List<ReplicaDiskEntity> findAllReplicatedDisksByManagerInstanceId(UUID instanceId);

    @Query("select d from ReplicaDiskEntity d where d.isSeedDisk = TRUE")
    List<ReplicaDiskEntity> findAllSeedDisks();
}
