/*
 * Spring Data JPA repository for ReplicatorEntity rows, keyed by an Integer id but mostly looked
 * up by instance UUID, pairing cookie or thumbprint. Most read queries share one visibility
 * filter: a row is returned when its owner is '*', equals the caller's owner, or the caller passes
 * isAdmin true. A replicator counts as fully paired once its pairing cookie is null and its API
 * URL is set, and updatePairingInfo is the statement that makes that change. The four ranking
 * queries order candidate replicators by how many replications of one kind they carry, fewest
 * first.
 */
package com.vmware.h4.manager.model;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ReplicatorRepository extends JpaRepository<ReplicatorEntity, Integer> {

   Optional<ReplicatorEntity> findByCertThumbprint(String thumbprint);
   Optional<ReplicatorEntity> findByPairingCookie(String pairingCookie);

   /**
    * The pairing cookie is not tested, so this returns more rows than the fully paired queries
    * further down.
    */
   List<ReplicatorEntity> findByApiUrlIsNotNull();

   Optional<ReplicatorEntity> findByInstanceId(UUID instanceId);

   /**
    * Visibility filter: owner '*' matches every caller, ?1 matches the caller's own rows, and
    * isAdmin true makes the whole clause true. Example: owner "tenantA" with isAdmin false sees
    * rows owned by "tenantA" or "*" and nothing else.
    */
   @Query("select r from ReplicatorEntity r where (r.owner = '*' or r.owner = ?1 or TRUE = ?2) and r.instanceId = ?3")
   Optional<ReplicatorEntity> findByOwnerAndInstanceId(String owner, boolean isAdmin, UUID instanceId);

   @Query("select r from ReplicatorEntity r where (r.owner = '*' or r.owner = ?1 or TRUE = ?2) and r.instanceId = ?3 and r.site = ?4")
   Optional<ReplicatorEntity> findByOwnerAndInstanceIdAndSite(String owner, boolean isAdmin, UUID instanceId, String site);

   /**
    * Overload of the inherited findAll that adds the visibility filter; there is no pairing or
    * maintenance condition.
    */
   @Query("select r from ReplicatorEntity r where (r.owner = '*' or r.owner = ?1 or TRUE = ?2)")
   List<ReplicatorEntity> findAll(String owner, boolean isAdmin);

   /**
    * count distinct is needed because the two left joins yield one row for each pair of outgoing
    * and incoming replications. With 2 outgoing and 3 incoming the group holds 6 rows, so plain
    * counts would give 6 and 6 instead of 2 and 3. The left joins keep replicators that have no
    * replications, which report 0.
    */
   @Query("select r.instanceId as instanceId, "
                 + "count(distinct srcRns) as outgoingCount, "
                 + "count(distinct dstRns) as incomingCount "
                 + "from ReplicatorEntity r "
                 + "left join r.sourceHbrReplications srcRns "
                 + "left join r.destinationHbrReplications dstRns "
                 + "where (r.owner = '*' or r.owner = ?1 or TRUE = ?2) "
                 + "group by r.id")
   List<ReplicatorStatsProjection> replicatorStats(String owner, boolean isAdmin);

   /**
    * Same counts, restricted to fully paired replicators at site ?3 that are out of maintenance
    * and listed in ?4. An id that fails any condition is absent from the result rather than
    * reported with zeros.
    */
   @Query("select r.instanceId as instanceId, "
                 + "count(distinct srcRns) as outgoingCount, "
                 + "count(distinct dstRns) as incomingCount "
                 + "from ReplicatorEntity r "
                 + "left join r.sourceHbrReplications srcRns "
                 + "left join r.destinationHbrReplications dstRns "
                 + "where (r.owner = '*' or r.owner = ?1 or TRUE = ?2) and "
                 + "r.site = (?3) and "
                 + "r.pairingCookie is null and "
                 + "r.apiUrl is not null and "
                 + "r.isInMaintenanceMode = false and "
                 + "r.instanceId in (?4) "
                 + "group by r.id")
   List<ReplicatorStatsProjection> replicatorStatsByOwnerSiteReplicatorIds(String owner,
         boolean isAdmin,
         String site,
         Set<UUID> replicatorIds);

   /**
    * No visibility filter and no source join: outgoingCount is the constant -1 on every row, so it
    * carries no count here.
    */
   @Query("select r.instanceId as instanceId, "
                 + "-1 as outgoingCount, "
                 + "count(distinct dstRns) as incomingCount "
                 + "from ReplicatorEntity r "
                 + "left join r.destinationHbrReplications dstRns "
                 + "where r.instanceId in ?1 "
                 + "group by r.id")
   List<ReplicatorStatsProjection> replicatorDestinationStatsByIds(List<UUID> replicatorIds);

   /**
    * Unlike the site variants there is no site condition and pairingCookie is not tested; only
    * owner, maintenance mode, API URL and the id set decide.
    */
   @Query("select r from ReplicatorEntity r where "
                 + "   (r.owner = '*' or r.owner = ?1 or TRUE = ?2) and "
                 + "  r.isInMaintenanceMode = false and "
                 + "  r.apiUrl is not null and "
                 + "  r.instanceId in ?3")
   List<ReplicatorEntity> findByOwnerAndIds(String owner, boolean isAdmin, Set<UUID> replicatorIds);

   /**
    * Argument order differs from the queries above: site is ?2 and isAdmin is ?3.
    */
   @Query("select replicator from ReplicatorEntity replicator where "
                 + "  (replicator.owner = ?1 or replicator.owner = '*' or TRUE = ?3) and "
                 + "  replicator.site = ?2 and "
                 + "  replicator.apiUrl is not null and "
                 + "  replicator.isInMaintenanceMode = false and "
                 + "  replicator.instanceId in ?4")
   List<ReplicatorEntity> findByOwnerAndSiteAndIds(String owner, String site, boolean isAdmin, Set<UUID> replicatorIds);

   @Query("select replicator from ReplicatorEntity replicator where "
                 + "  (replicator.owner = ?1 or replicator.owner = '*' or TRUE = ?3) and "
                 + "  replicator.site = ?2 and "
                 + "  replicator.apiUrl is not null and "
                 + "  replicator.isInMaintenanceMode = false")
   List<ReplicatorEntity> findByOwnerAndSite(String owner, String site, boolean isAdmin);

   /**
    * No owner or maintenance filter, so this returns every replicator at the site that has an API
    * URL, whoever owns it.
    */
   @Query("select replicator from ReplicatorEntity replicator where "
                 + "  replicator.site = ?1 and "
                 + "  replicator.apiUrl is not null")
   List<ReplicatorEntity> findBySite(String site);

   @Query("select replicator from ReplicatorEntity replicator where "
                 + "  replicator.site in ?1 and "
                 + "  replicator.apiUrl is not null")
   List<ReplicatorEntity> findBySites(Collection<String> sites);

   /**
    * Unfiltered id lookup; ids with no row are simply missing from the list.
    */
   @Query("select r from ReplicatorEntity r where r.instanceId in ?1")
   List<ReplicatorEntity> findAllByIds(Collection<UUID> replicatorIds);

   /**
    * Access differs from the reads: there is no '*' match, but a row at the caller's site (?4) can
    * be deleted even when someone else owns it. Returns the number of rows deleted, so 0 means no
    * match or no permission. As a JPQL bulk delete it does not apply JPA cascades.
    */
   @Modifying
   @Query("delete from ReplicatorEntity r where (r.owner = ?1 or TRUE = ?2 or r.site = ?4) and r.instanceId = ?3")
   int deleteByInstanceId(String owner, boolean isAdmin, UUID instanceId, String userSite);

   /**
    * The third argument is matched against pairingCookie; the owner, admin or site rule is the
    * same as in deleteByInstanceId.
    */
   @Modifying
   @Query("delete from ReplicatorEntity r where (r.owner = ?1 or TRUE = ?2 or r.site = ?4) and r.pairingCookie = ?3")
   int deleteByPairingCookie(String owner, boolean isAdmin, String thumbprint, String userSite);

   /**
    * Completes pairing in one statement by binding instance id, API URL and thumbprint and
    * clearing the cookie. It matches only while the cookie is still set and the row is unbound or
    * already bound to the same instance. Because the cookie is cleared, a second call with the
    * same cookie updates 0 rows. A result of 0 therefore means the cookie is unknown, already
    * used, or tied to another instance.
    */
   @Modifying
   @Query("update ReplicatorEntity r set " +
         "r.instanceId = ?1, " +
         "r.apiUrl = ?2, " +
         "r.certThumbprint = ?3, " +
         "r.pairingCookie = null " +
         "where r.pairingCookie = ?4 and (r.instanceId = ?1 or r.instanceId is null)")
   int updatePairingInfo(UUID instanceId, String hbrApiUrl, String thumbprint, String pairingCookie);

   /**
    * Returns 0 when no row has that instance id; as a bulk update it does not change entities
    * already loaded in the persistence context.
    */
   @Modifying
   @Query("update ReplicatorEntity r set r.apiUrl = ?2 where r.instanceId = ?1")
   int updateApiUrl(UUID instanceId, String apiUrl);

   /**
    * The left outer join with count(replication.id) gives 0 for replicators that have no
    * destination DM replications, because the count skips the null id. The ascending order puts
    * the least loaded first: counts 3, 0 and 1 come back as 0, 1, 3. Ties have no defined order.
    */
   @Query("select "
                 + "replicator as rtrInfo, "
                 + "count(replication.id) as replicationsCount "
                 + "from ReplicatorEntity replicator "
                 + "left outer join replicator.destinationDmReplications replication "
                 + "where "
                 + "  (replicator.owner = (?1) or replicator.owner = '*' or TRUE = ?3) and "
                 + "  replicator.site = (?2)  and "
                 + "  replicator.pairingCookie is null and "
                 + "replicator.apiUrl is not null and "
                 + "  replicator.isInMaintenanceMode = false and "
                 + "  replicator.instanceId in (?4) "
                 + "group by replicator.id "
                 + "order by count(replication.id) asc")
   List<ReplicatorInfoReplicationsCountProjection> getLeastUsedDestinationDmReplicator(String owner,
                                                                                       String srcSite,
                                                                                       boolean isAdmin,
                                                                                       Set<UUID> replicatorIds);

   /**
    * Same ranking as above, counted over source DM replications.
    */
   @Query("select "
                 + "replicator as rtrInfo, "
                 + "count(replication.id) as replicationsCount "
                 + "from ReplicatorEntity replicator "
                 + "left outer join replicator.sourceDmReplications replication "
                 + "where "
                 + "  (replicator.owner = (?1) or replicator.owner = '*' or TRUE = ?3) and "
                 + "  replicator.site = (?2)  and "
                 + "  replicator.pairingCookie is null and "
                 + "replicator.apiUrl is not null and "
                 + "  replicator.isInMaintenanceMode = false and "
                 + "  replicator.instanceId in (?4) "
                 + "group by replicator.id "
                 + "order by count(replication.id) asc")
   List<ReplicatorInfoReplicationsCountProjection> getLeastUsedSourceDmReplicator(String owner, String srcSite,
                                                                                  boolean isAdmin, Set<UUID> replicatorIds);

   /**
    * Same ranking, counted over destination HBR replications.
    */
   @Query("select "
                 + "replicator as rtrInfo, "
                 + "count(replication.id) as replicationsCount "
                 + "from ReplicatorEntity replicator "
                 + "left outer join replicator.destinationHbrReplications replication "
                 + "where "
                 + "  (replicator.owner = (?1) or replicator.owner = '*' or TRUE = ?3) and "
                 + "  replicator.site = (?2)  and "
                 + "  replicator.pairingCookie is null and "
                 + "replicator.apiUrl is not null and "
                 + "  replicator.isInMaintenanceMode = false and "
                 + "  replicator.instanceId in (?4) "
                 + "group by replicator.id "
                 + "order by count(replication.id) asc")
   List<ReplicatorInfoReplicationsCountProjection> getDstReplicatorWithFewestHbrReplications(String owner,
                                                                                             String dstSite,
                                                                                             boolean isAdmin,
                                                                                             Set<UUID> replicatorIds);

   /**
    * Same ranking, counted over source HBR replications; the four ranking queries differ only in
    * the joined collection.
    */
   @Query("select "
                 + "replicator as rtrInfo, "
                 + "count(replication.id) as replicationsCount "
                 + "from ReplicatorEntity replicator "
                 + "left outer join replicator.sourceHbrReplications replication "
                 + "where "
                 + "  (replicator.owner = (?1) or replicator.owner = '*' or TRUE = ?3) and "
                 + "  replicator.site = (?2)  and "
                 + "  replicator.pairingCookie is null and "
                 + "replicator.apiUrl is not null and "
                 + "  replicator.isInMaintenanceMode = false and "
                 + "  replicator.instanceId in (?4) "
                 + "group by replicator.id "
                 + "order by count(replication.id) asc")
   List<ReplicatorInfoReplicationsCountProjection> getSrcReplicatorWithFewestHbrReplications(String owner,
                                                                                             String srcSite,
                                                                                             boolean isAdmin,
                                                                                             Set<UUID> replicatorIds);

   /**
    * Selects only the instance id and API URL of fully paired replicators at the site, without
    * loading whole entities.
    */
   @Query("select "
                 + "r.instanceId as instanceId, "
                 + "r.apiUrl as apiUrl "
                 + "from ReplicatorEntity r "
                 + "where "
                 + "r.pairingCookie is null and "
                 + "r.apiUrl is not null and "
                 + "r.site = ?1")
   List<ReplicatorEndpointProjection> findReplicatorEndpoints(String site);

   /**
    * Fully paired means cookie cleared and URL set; owner and maintenance mode are not considered.
    */
   @Query("select r from ReplicatorEntity r where "
                 + "r.pairingCookie is null and "
                 + "r.apiUrl is not null")
   List<ReplicatorEntity> findAllFullyPairedReplicators();

   @Query("select r from ReplicatorEntity r where "
                 + "r.pairingCookie is null and "
                 + "r.apiUrl is not null and "
                 + "r.site = ?1")
   List<ReplicatorEntity> findAllFullyPairedReplicatorsBySite(String site);

   @Query("select r from ReplicatorEntity r where "
                 + "r.pairingCookie is null and "
                 + "r.apiUrl is not null and "
                 + "r.site in ?1")
   List<ReplicatorEntity> findAllFullyPairedReplicatorsBySites(List<String> sites);
}
