/*
 * Spring Data repository for source replications keyed by string id; both queries filter on the
 * manager's instanceId, so a replication owned by another manager comes back empty or is left out.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SourceDmReplicationRepository extends JpaRepository<SourceDmReplicationEntity, String> {

    @Query("select r from SourceDmReplicationEntity r where r.id = ?1 and r.manager.instanceId = ?2")
    Optional<SourceDmReplicationEntity> findByIdAndManagerId(String id, UUID managerId);

    @Query("select r from SourceDmReplicationEntity r where r.manager.instanceId = ?1")
    List<SourceDmReplicationEntity> findAllByManagerId(UUID managerId);
}
