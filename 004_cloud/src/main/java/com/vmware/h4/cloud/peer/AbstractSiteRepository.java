/*
 * Spring Data CRUD access to peer sites of any subtype, keyed by site name.
 */
package com.vmware.h4.cloud.peer;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AbstractSiteRepository extends JpaRepository<AbstractSiteEntity, String> {
}
