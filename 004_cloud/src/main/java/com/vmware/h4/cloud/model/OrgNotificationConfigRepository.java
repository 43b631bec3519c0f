/*
 * Spring Data JPA repository for OrgNotificationConfigEntity rows, keyed by the org name, with
 * specification queries.
 */
package com.vmware.h4.cloud.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface OrgNotificationConfigRepository extends
        JpaRepository<OrgNotificationConfigEntity, String>,
        JpaSpecificationExecutor<OrgNotificationConfigEntity> {
}
