/*
 * Spring Data CRUD repository for banned host rows, looked up by the composite HostId key.
 */
package com.vmware.h4.replicator.model;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostRepository extends JpaRepository<HostEntity, HostEntity.HostId> {
}
