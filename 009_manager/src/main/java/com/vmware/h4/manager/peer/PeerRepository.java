/*
 * Spring Data JPA repository for PeerEntity keyed by UUID. Its lookups return Optional, and its
 * three update methods are bulk JPQL statements that return the number of rows changed, which
 * PeerRepo never checks.
 */
package com.vmware.h4.manager.peer;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface PeerRepository extends JpaRepository<PeerEntity, UUID>, JpaSpecificationExecutor<PeerEntity> {

    /** Identify by certificate thumbprint */
    Optional<PeerEntity> findByCertThumbprint(String certThumbprint);

    /** Update the remote site name, api URL, deployment type, tunnel cert and remote id */
    @Modifying
    @Query("update PeerEntity p set p.site = ?2, p.apiUrl = ?3, p.isProviderDeployment = ?4, p.peerTunnelCert = ?5, p.remoteId = ?6 where p.id = ?1")
    int updateSiteAndApiUrlAndIsProviderDeploymentAndTunnelCertAndRemoteId(UUID id, String site, String apiUrl, boolean isProviderDeployment, String peerTunnelCert, UUID remoteId);

    /**
     * Besides the listed fields, this clears apiPublicUrl. apiUrl, the two flags, apiVersion and
     * remoteId are left as stored.
     */
    @Modifying
    @Query("update PeerEntity  p set p.apiPublicUrl = null, p.site = ?2, p.certThumbprint = ?3, " +
            "p.description = ?4, p.peerTunnelCert = ?5 where p.id = ?1")
    int updateSiteAndCertAndDescriptionAndTunnelCertAndNullApiPublicUrl(UUID id, String site, String certThumbprint,
            String description, String peerTunnelCert);

    @Modifying
    @Query("update PeerEntity p set p.apiVersion = ?2 where p.id = ?1")
    int updateApiVersion(UUID id, String apiVersion);

    /** Find a site by name */
    @Query("select p from PeerEntity p where p.site = ?1")
    Optional<PeerEntity> findBySite(String site);
}
