/*
 * Spring Data repository for PeerEntity keyed by site id. Its derived and JPQL queries cover
 * thumbprint lookup, the local peer, case-insensitive site checks and org-filtered listing.
 */
package com.vmware.h4.cloud.peer;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PeerRepository extends JpaRepository<PeerEntity, String> {

   Optional<PeerEntity> findByCertThumbprint(String certThumbprint);

   @Query("select e.site from PeerEntity e")
   Set<String> findSiteIds();

   /**
    * Returns a single entity, or null when no row is flagged local.
    */
   @Query("select e from PeerEntity e where e.isLocal=true" )
   PeerEntity findLocalPeer();

   /**
    * Returns the stored spelling of the site, or null when no site matches ignoring case.
    */
   @Query("select e.site from PeerEntity e where lower(e.site) = lower( ?1 )" )
   String findPeerByInsensitiveSite(String site);

   /**
    * Works as an anti-join: the outer join matches only a denied-org row for this org, so peers
    * with no such row survive the "is null" filter.
    */
   @Query("select p from PeerEntity p " +
         "left outer join p.deniedOrgs o on p.site = o.peer.site and lower(o.org) = lower( ?1 ) " +
         "where o.org is null ")
   List<PeerEntity> findByOrg(String org);

   @Query("select p from PeerEntity p " +
         "left outer join p.deniedOrgs o on p.site = o.peer.site and lower(o.org) = lower( ?2 ) " +
         "where o.org is null and p.site = ?1 ")
   Optional<PeerEntity> findBySiteAndOrg(String site, String org);
}
