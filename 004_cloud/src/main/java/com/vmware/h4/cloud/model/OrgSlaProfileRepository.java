/*
 * Spring Data repository for org-to-SLA-profile links keyed by org name, offering standard CRUD
 * and specification queries.
 */
package com.vmware.h4.cloud.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface OrgSlaProfileRepository extends JpaRepository<OrgSlaProfileEntity, String>, JpaSpecificationExecutor<OrgSlaProfileEntity> {

}
