/*
 * Spring Data JPA repository for cloud rows, keyed by the UUID that @MapsId takes from the
 * manager.
 */
package com.vmware.h4.replicator.model;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CloudRepository extends JpaRepository<CloudEntity, UUID> {
}
