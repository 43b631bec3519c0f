/*
 * Spring Data repository for replication policies, keyed by string id, with a paged lookup of the
 * policies an organisation can use and a direct delete by id.
 */
package com.vmware.h4.cloud.model;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ReplicationPolicyRepository extends JpaRepository<ReplicationPolicyEntity, String>, JpaSpecificationExecutor<ReplicationPolicyEntity> {
    /**
     * Left-joins the policy's org assignments and matches the org name case-insensitively, so
     * "Org1" finds "org1". The policy with id 'default' is also returned even when it has no
     * assignments. Distinct removes the duplicate rows the join produces when a policy has several
     * orgs.
     */
    @Query("select distinct rp from ReplicationPolicyEntity rp left join rp.orgs op where (lower(op.org) = lower( ?1 ) or rp.id = 'default')")
    Page<ReplicationPolicyEntity> getAssignedOrDefault(String org, Pageable pageable);

    @Modifying
    @Query("delete from ReplicationPolicyEntity where id = ?1")
    int _deleteById(String id);
}
