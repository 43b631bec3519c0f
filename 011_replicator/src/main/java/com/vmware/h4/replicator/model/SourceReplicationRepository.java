/*
 * Spring Data repository over SourceReplicationEntity, keyed by replication id, offering lookups
 * by manager instance id, by the offline-sync flag, by the filter-configured flag and by presence
 * of a host thumbprint.
 */
package com.vmware.h4.replicator.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SourceReplicationRepository extends JpaRepository<SourceReplicationEntity, String> {
   /**
    * Returns the ids of every replication owned by the manager with the given instance id.
    */
   @Query("select r.id from SourceReplicationEntity r where r.manager.instanceId = ?1")
   List<String> findReplicationIdsByManagerInstanceId(UUID managerInstanceId);

   List<SourceReplicationEntity> findByOfflineSyncOngoingTrue();

   /**
    * Narrows the filter-configured replications to one manager and to the given replication ids.
    */
   @Query("select r.replicationId from SourceReplicationEntity r where r.filterConfigured = TRUE and r.manager.instanceId = ?1 and r.replicationId in ?2 ")
   List<String> findReplicationsWithActiveFilter(UUID managerInstanceId, Collection<String> replicationIds);

   @Query("select r.replicationId from SourceReplicationEntity r where r.filterConfigured = TRUE ")
   List<String> findReplicationsWithActiveFilter();

   /**
    * Derived query returning each replication that has a non-null source host thumbprint.
    */
   Set<SourceReplicationEntity> findBySourceHostThumbprintNotNull();
}
