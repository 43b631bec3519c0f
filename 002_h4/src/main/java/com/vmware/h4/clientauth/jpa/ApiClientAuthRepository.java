/*
 * Spring Data repository for client-certificate rows keyed by string id, with lookup and removal
 * by thumbprint.
 */
package com.vmware.h4.clientauth.jpa;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ApiClientAuthRepository extends JpaRepository<ApiClientAuthEntity, String> {

    Optional<ApiClientAuthEntity> findByThumbprint(String thumbprint);

    @Modifying
    @Query("delete from ApiClientAuthEntity a where a.thumbprint = ?1")
    int deleteByThumbprint(String sha256Thumbprint);
}
