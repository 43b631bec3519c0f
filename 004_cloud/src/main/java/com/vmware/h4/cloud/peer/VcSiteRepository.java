/*
 * Spring Data queries for vCenter sites, where an admin flag in the query lets admins bypass the
 * org filter.
 */
package com.vmware.h4.cloud.peer;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface VcSiteRepository extends JpaRepository<VcSiteEntity, String> {

    /**
     * Org is compared case-insensitively here.
     */
    @Query("select e from VcSiteEntity e where lower(e.org) = lower( ?1 )")
    List<VcSiteEntity> findAllByOrg(String organization);

    @Query("select e.site from VcSiteEntity e where lower(e.org) = lower( ?1 ) or TRUE = ?2")
    List<String> findAllIds(String owner, boolean isAdmin);

    /**
     * Here org must match exactly. Since site is the primary key, at most one row can come back.
     */
    @Query("select e from VcSiteEntity e where e.site = ?1 and (TRUE = ?2 or e.org = ?3)")
    Optional<VcSiteEntity> findBySiteAndOrg(String site, boolean isAdmin, String org);
}
