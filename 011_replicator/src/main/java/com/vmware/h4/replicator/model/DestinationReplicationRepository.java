/*
 * Spring Data repository for DestinationReplicationEntity keyed by replication id. It combines
 * derived finders, JPQL reads that return only ids or fetch associations eagerly, and @Modifying
 * bulk updates of single columns.
 */
package com.vmware.h4.replicator.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface DestinationReplicationRepository extends JpaRepository<DestinationReplicationEntity, String> {

   /**
    * Derived query that follows the disks collection to its hbrDiskId. If more than one
    * replication matches, Spring Data throws instead of picking one.
    */
   Optional<DestinationReplicationEntity> findByDisksHbrDiskId(String diskId);

   List<DestinationReplicationEntity> findByManagerInstanceId(UUID instanceId);

   /**
    * Returns only ids, so no entities or eager disk sets are loaded.
    */
   @Query("select r.id from DestinationReplicationEntity r where r.manager.instanceId = ?1")
   List<String> findReplicationIdsByManagerInstanceId(UUID managerInstanceId);

   @Query("select r.id from DestinationReplicationEntity r where r.requireReload = TRUE")
   List<String> findAllReplicationIdsRequiringRepload();

   @Query("select r from DestinationReplicationEntity r join fetch r.replicationPlacementEntity where r.id in ?1")
   List<DestinationReplicationEntity> findReplicationsWithPlacement(Set<String> replicationIds);

   /**
    * Compares the stored enum name as text. join fetch r.manager loads the manager with each row,
    * so toDestinationReplicationInfo works on the results after the session closes.
    */
   @Query("select r from DestinationReplicationEntity r join fetch r.manager where r.recoveryEntity.recoveryState is not 'COMPLETE'")
   List<DestinationReplicationEntity> findAllNonRecovered();

   /**
    * No join fetch here, so the manager of each result stays lazy.
    */
   @Query("select r from DestinationReplicationEntity r where r.recoveryEntity.recoveryState is not 'COMPLETE' and r.manager.instanceId = ?1")
   List<DestinationReplicationEntity> findAllNonRecoveredByManagerInstanceId(UUID managerInstanceId);

   @Query("select r from DestinationReplicationEntity r join fetch r.manager where r.recoveryEntity.recoveryState is 'COMPLETE'")
   List<DestinationReplicationEntity> findAllRecovered();

   /**
    * Bulk update that bypasses the persistence context: entities already loaded keep the old
    * value. Returns the number of rows changed, which is 0 for an unknown id. It must run inside a
    * transaction.
    */
   @Modifying
   @Query("update DestinationReplicationEntity r set r.isMovingReplica = ?2 where r.id = ?1")
   int updateMovingReplica(String replicationId, boolean isMovingReplica);

   /**
    * Overwrites four embedded archive columns in one statement, in the same way as
    * updateMovingReplica. Null arguments write nulls.
    */
   @Modifying
   @Query("update DestinationReplicationEntity r set r.archiveSettingsEntity.archiveDatastoreId = ?2, r.archiveSettingsEntity.archiveFolder = ?3, r.archiveSettingsEntity.archiveMaxInstances = ?4," +
       " r.archiveSettingsEntity.archiveMaxIncrementalInstances = ?5 where r.id = ?1")
   int updateArchiveSettings(String replicationId,
                             String archiveDatastore,
                             String archiveDatastoreFolder,
                             Integer archiveMaxInstances,
                             Integer archiveMaxIncrementalInstances);

   /**
    * Returns null when no replication has this id.
    */
   @Query("select r.manager.instanceId from DestinationReplicationEntity r where r.id = ?1")
   UUID findManagerInstanceIdByReplicationId(String replicationId);

   @Query("select count(r.id) from DestinationReplicationEntity r where r.isMovingReplica = TRUE")
   long countByIsMovingReplicaTrue();

   /**
    * Single-column bulk update; returns the row count, and managed copies are not refreshed.
    */
   @Modifying
   @Query("update DestinationReplicationEntity  r set r.shadowVmId = ?2 where r.id = ?1")
   int updateShadowVmId(String replicationId, String shadowVmId);

   @Modifying
   @Query("update DestinationReplicationEntity  r set r.shadowVmVmxLocation = ?2 where r.id = ?1")
   int updateShadowVmVmxLocation(String replicationId, String shadowVmVmxLocation);

   @Query("select r from DestinationReplicationEntity r where r.id in ?1")
   List<DestinationReplicationEntity> findReplicationsByIds(Set<String> replicationIds);
}
