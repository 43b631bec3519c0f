/*
 * Spring Data repository for destination replications keyed by their string id, with JPQL queries
 * that scope lookups to a manager instance, read a replication's disks or vmx file name, and
 * change single columns. The @Modifying methods run as bulk JPQL updates that return the number of
 * rows changed, which is 0 when no row has that id. Entities already loaded in the same
 * persistence context keep their old values after such an update.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface DestinationDmReplicationRepository extends JpaRepository<DestinationDmReplicationEntity, String> {

    /**
     * Returns empty when the id exists but belongs to a different manager.
     */
    @Query("select r from DestinationDmReplicationEntity r where r.id = ?1 and r.manager.instanceId = ?2")
    Optional<DestinationDmReplicationEntity> findByIdAndManagerId(String id, UUID managerId);

    @Query("select r.disks from DestinationDmReplicationEntity r where r.id = ?1")
    List<DmReplicatedDiskEntity> getReplicatedDisksByReplicationId(String id);

    @Modifying
    @Query("update DestinationDmReplicationEntity r set r.vmxFileName = ?2 where r.id = ?1")
    int updateVmxFileNameByReplicationId(String id, String vmxFileName);

    @Modifying
    @Query("update DestinationDmReplicationEntity r set r.shadowVmVmxLocation = ?2 where r.id = ?1")
    int updateShadowVmVmxLocation(String id, String shadowVmVmxLocation);


    /**
     * Returns null when no replication has this id.
     */
    @Query("select r.vmxFileName from DestinationDmReplicationEntity r where r.id = ?1")
    String getVmxFileNameByReplicationId(String id);

    @Modifying
    @Query("update DestinationDmReplicationEntity r set r.recoveryEntity.recoveryState = ?2 where r.id = ?1")
    int updateRecoveryStateByReplicationId(String id, String recoveryState);

    @Query("select r from DestinationDmReplicationEntity r where r.manager.instanceId = ?1")
    List<DestinationDmReplicationEntity> findAllByManagerId(UUID managerId);
}
