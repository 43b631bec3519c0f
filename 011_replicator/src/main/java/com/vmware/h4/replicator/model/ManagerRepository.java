/*
 * Spring Data repository for manager rows keyed by instance id, with lookups by id, certificate
 * thumbprint and owner.
 */
package com.vmware.h4.replicator.model;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ManagerRepository extends JpaRepository<ManagerEntity, UUID> {

    ManagerEntity findByInstanceId(UUID instanceId);

    ManagerEntity findByCertThumbprint(String certThumbprint);

    /**
     * A manager whose owner is '*' matches every user, so findByOwner("t1") returns the rows owned
     * by t1 plus every row owned by '*'.
     */
    @Query("select m from ManagerEntity m where (m.owner = '*' or m.owner = ?1)")
    List<ManagerEntity> findByOwner(String user);
}
