/*
 * Plain Spring Data CRUD access to tunnel rows, keyed by replicator id.
 */
package com.vmware.h4.cloud.peer;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VcSiteTunnelRepository extends JpaRepository<VcSiteTunnelEntity, UUID> {

}
