/*
 * Spring Data repository for org policy rows keyed by org name string, with queries that match
 * names case-insensitively and list orgs with replication turned on.
 */
package com.vmware.h4.cloud.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface OrgPolicyRepository extends JpaRepository<OrgPolicyEntity,String>,JpaSpecificationExecutor<OrgPolicyEntity> {

    /**
     * Both sides are lowered, so "OrgA" finds a row stored as "orga"; null comes back when nothing
     * matches.
     */
    @Query("select op from OrgPolicyEntity op where lower(op.org) = lower( ?1 )")
    OrgPolicyEntity findOrgPolicy(String org);

    @Query("select op.org from OrgPolicyEntity op")
    Set<String> findOrgs();

    /**
     * Only the column is lowered, so the given names must already be lowercase to match; the
     * delete below follows the same rule and returns the count removed.
     */
    @Query("select op from OrgPolicyEntity op where lower(op.org) in ?1")
    List<OrgPolicyEntity> findOrgs(Collection<String> org);

    @Modifying
    @Query("delete from OrgPolicyEntity op where lower(op.org) in ?1")
    int deleteOrgMappings(Collection<String> orgs);

    /**
     * An org is listed when any one of its four allow flags is true.
     */
    @Query("select op.org from OrgPolicyEntity op join op.replicationPolicy p where " +
            "p.allowOutgoingProtections = TRUE or p.allowIncomingProtections = TRUE or " +
            "p.allowOutgoingMigrations = TRUE or p.allowIncomingMigrations = TRUE")
    List<String> getEnabledOrgs();

}
