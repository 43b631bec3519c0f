/*
 * Spring Data repository with CRUD, paging and specification queries for SLA profiles keyed by
 * string id.
 */
package com.vmware.h4.cloud.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface SlaProfileRepository extends JpaRepository<SlaProfileEntity, String>, JpaSpecificationExecutor<SlaProfileEntity> {
}
