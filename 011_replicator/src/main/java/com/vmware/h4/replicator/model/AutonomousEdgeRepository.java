/*
 * Spring Data JPA repository for edge rows, keyed by the UUID instance id.
 */
package com.vmware.h4.replicator.model;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutonomousEdgeRepository extends JpaRepository<AutonomousEdgeEntity, UUID> {
}
