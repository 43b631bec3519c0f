/*
 * Spring Data repository for replication entities, reached through derived finders and JPQL
 * queries that filter by owner, site, replicator instance and ids. Many queries pair a value
 * parameter with a boolean flag in the form "x = ?n or TRUE = ?m", so passing true switches that
 * filter off. A few @Modifying updates change timestamps in bulk and return the number of rows
 * changed.
 */
package com.vmware.h4.manager.jpa;

import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.manager.model.ReplicationIdAndTypeProjection;
import com.vmware.h4.manager.model.ReplicationIdRpoAndInitialSyncAtProjection;
import com.vmware.h4.manager.model.ReplicationOwnerProjection;
import com.vmware.h4.manager.model.ReplicationTrafficProjection;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

@SuppressWarnings("squid:S1192") //to ignore duplicated string literals
public interface ReplicationRepository extends JpaRepository<ReplicationEntity, String>,
                        JpaSpecificationExecutor<ReplicationEntity> {

   /**
    * Derived query that follows the property path settings.destinationReplicator.instanceId. The
    * next method does the same for the source replicator.
    */
   List<ReplicationEntity> findBySettingsDestinationReplicatorInstanceId(UUID destinationReplicatorInstanceId);

   List<ReplicationEntity> findBySettingsSourceReplicatorInstanceId(UUID sourceReplicatorInstanceId);

   /**
    * When allowAll is true, the owner test is bypassed and every replication is returned.
    * Otherwise only rows with exactly this owner are returned.
    */
   @Query("select r from ReplicationEntity r" +
          "  where(r.owner = ?1 or TRUE = ?2)")
   List<ReplicationEntity> findByOwner(String owner, boolean allowAll);

   @Query("select r.id from ReplicationEntity r" +
          "  where(r.owner = ?1 or TRUE = ?2)")
   Set<String> findAllIdsByOwner(String owner, boolean allowAll);

   /**
    * Each filter has its own switch. For example, (ids, false, "o", true) returns those of ids
    * that exist, whatever their owner, while (ids, true, "o", false) returns every id owned by
    * "o".
    */
   @Query("select r.id from ReplicationEntity r" +
         "  where (r.id in ?1 or TRUE = ?2) AND (r.owner = ?3 or TRUE = ?4)")
   Set<String> findIdsByIdsAndOwner(Set<String> replicationIds, boolean allRepIds, String owner, boolean allowAllOwners);

   @Query("select r.id from ReplicationEntity r" +
         "  where (r.settings.sourceReplicator.site in ?1 or TRUE = ?2) AND (r.owner = ?3 or TRUE = ?4)")
   Set<String> findIdsBySourceSitesAndOwner(Set<String> sourceSites, boolean allSourceSites, String owner, boolean allowAllOwners);

   @Query("select r from ReplicationEntity r" +
          "  where r.id in ?1 AND (r.owner = ?2 or TRUE = ?3)")
   List<ReplicationEntity> findByIdsAndOwner(Set<String> replicationIds, String owner, boolean allowAll);

   /**
    * Spring Data returns null when no row matches the id and owner test, unlike findById, which
    * returns an Optional.
    */
   @Query("select r from ReplicationEntity r" +
         "  where r.id = ?1 and (r.owner = ?2 or TRUE = ?3)")
   ReplicationEntity findByIdAndOwner(String replicationId, String owner, boolean allowAll);

   /**
    * A replication matches once its initialSyncTime is at or before the given time, inclusive, so
    * a sync scheduled exactly at now is included.
    */
   @Query("select r from ReplicationEntity r " +
          " where r.settings.initialSyncTime <= ?1 ")
   List<ReplicationEntity> findPostponedReplications(Date now);

   /**
    * The inner join drops replications that have no recoveredDiskEntity, so only those with a
    * recovered disk and a lastUpdated at or before the threshold are returned.
    */
   @Query("select r from ReplicationEntity r " +
            " inner join r.recoveredDiskEntity " +
            " where r.lastUpdated <= ?1 ")
   List<ReplicationEntity> findExpiredReplications(Date lastUpdatedThreshold);

   /**
    * The UUID argument is compared with the source replicator's instance id. The result is the
    * subset of the given ids that belong to that replicator.
    */
   @Query("select r.id from ReplicationEntity r " +
          "where r.id in ?1 and r.settings.sourceReplicator.instanceId = ?2")
   Set<String> filterBySourceReplicatorId(
         Collection<String> replicationIds, UUID dataStoreId);

   @Query("select r.id from ReplicationEntity r " +
          "where r.id in ?1 and r.settings.destinationReplicator.instanceId = ?2")
   Set<String> filterByDestinationReplicatorId(
         Collection<String> replicationIds, UUID replicatorInstanceId);

   @Query("select count(*) from ReplicationEntity r " +
          "where    r.settings.vcId = ?1 and   r.settings.vmId = ?2")
   int countReplicationsByVcIdAndVmId(String vCenterId, String vmId);

   @Query("select r.id from ReplicationEntity r " +
          "where r.settings.destinationReplicator.instanceId = ?1")
   List<String> findReplicationIdsByDestReplicatorInstanceId(UUID destinationReplicatorInstanceId);

   @Query("select r.id from ReplicationEntity r " +
          "where r.settings.sourceReplicator.instanceId = ?1")
   List<String> findReplicationIdsBySrcReplicatorInstanceId(UUID sourceReplicatorInstanceId);

   /**
    * Sets lastUpdated for a single id and returns 1, or 0 when the id does not exist.
    * ManagerTaskRepo calls this with the task's start time.
    */
   @Modifying
   @Query("update ReplicationEntity r set r.lastUpdated = ?1 " +
          "where r.id = ?2")
   int renewLastUpdate(Date date, String replicationId);

   @Query("select r from ReplicationEntity r" +
          "  where r.isPaused = false and r.settings.sourceReplicator.instanceId = ?1 and r.id in ?2")
   List<ReplicationEntity> findNotPausedBySrcReplicatorId(UUID sourceReplicatorId, Set<String> replicationIds);

   @Query("select r.id from ReplicationEntity r" +
         "  where (r.owner = ?1 or TRUE = ?2) and r.settings.destinationReplicator.site = ?3")
   Set<String> findIdsByDestSite(String owner, boolean allowAllOwners, String destinationSite);

   /**
    * When the fourth argument is true, the source-site list is ignored and only the owner and
    * destination site filter the result.
    */
   @Query("select r.id from ReplicationEntity r" +
          "  where (r.owner = ?1 or TRUE = ?2) and r.settings.destinationReplicator.site = ?3 " +
          "and (TRUE = ?4 or r.settings.sourceReplicator.site in ?5)")
   Set<String> findIdsByDestSiteAndSourceSites(String owner, boolean allowAllOwners, String destinationSite,
                                               boolean allSourceSites, Set<String> sourceSites);

   @Query("select r from ReplicationEntity r" +
         "  where (r.owner = ?1 or TRUE = ?2)" +
         "    and r.settings.sourceReplicator.site in ?3" +
         "    and r.settings.destinationReplicator.site in ?4")
   List<ReplicationEntity> findBySourceSitesAndDestSites(String owner, boolean allowAllOwners, Set<String> sourceSites, Set<String> destinationSites);

   /**
    * Unlike the method above, there is no switch to bypass the filters: owner, source site and
    * destination site must each be in their sets.
    */
   @Query("select r from ReplicationEntity r" +
           "  where r.settings.sourceReplicator.site in ?1" +
           "    and r.settings.destinationReplicator.site in ?2 and r.owner in ?3")
   List<ReplicationEntity> findBySourceSitesAndDestSitesAndOwners(Set<String> sourceSites, Set<String> destinationSites, Set<String> owner);

   /**
    * vcId is compared case-insensitively, but the vmIds collection is matched against the
    * lowercased stored vmId. Callers must therefore pass lowercase ids, and the returned ids are
    * lowercase.
    */
   @Query("select lower(r.settings.vmId) from ReplicationEntity r" +
         "  where r.settings.sourceReplicator.site = ?1" +
         "    and lower(r.settings.vcId) = lower(?2) and lower(r.settings.vmId) in ?3")
   Set<String> filterVmIdsBySiteAndVcId(String sourceSite, String vcId,
                                        Collection<String> vmIds);

   /**
    * outgoing is true when the destination site differs from the given site. For example, with
    * site "a", a replication whose destination is "b" has outgoing true.
    */
   @Query("select r.id as replicationId, " +
          " r.settings.sourceReplicator.instanceId as sourceReplicatorId," +
          " r.settings.destinationReplicator.instanceId as destinationReplicatorId," +
          " r.owner as owner, " +
          " (r.settings.destinationReplicator.site <> ?1) as outgoing" +
          " from ReplicationEntity r")
   List<ReplicationTrafficProjection> replicationTrafficProjection(String site);

   @SuppressWarnings("squid:S4553")
   @Query("select r.id as replicationId, " +
          " r.owner as owner " +
          " from ReplicationEntity r")
   List<ReplicationOwnerProjection> replicationOwnerProjection();

   /**
    * The new time is the fourth parameter, and the ids are the first. The owner test uses the same
    * true-bypasses pattern.
    */
   @Modifying
   @Query("update ReplicationEntity r set r.settings.initialSyncTime = ?4 " +
         "where (r.owner = ?2 or TRUE = ?3) and r.id in ?1")
   int updateInitialSyncTime(List<String> replicationIds, String owner,  boolean allowAllOwners, Date initialSyncTime);

   /**
    * Only rows whose initialSyncStartedAt is still null are changed, so the first recorded start
    * time is kept on later calls. The returned count excludes rows that already had a value.
    */
   @Modifying
   @Query("update ReplicationEntity r set r.initialSyncStartedAt = ?2 where initialSyncStartedAt is null and r.id in ?1")
   int updateInitialSyncAt(List<String> replicationIds, Date initialSyncStartedAt);

   @Query("select r.id as id, " +
         " r.settings.rpo as rpo," +
         " r.initialSyncStartedAt as initialSyncStartedAt" +
         " from ReplicationEntity r")
   List<ReplicationIdRpoAndInitialSyncAtProjection> replicationIdAndRpoAndInitialSyncStartedAt();

   /**
    * Unlike the other owner filters, this one compares owner case-insensitively. The flag comes
    * first in the parameter list.
    */
   @Query("select r.id as id, " +
         " r.settings.isMigration as isMigration " +
         " from ReplicationEntity r where (TRUE = ?1 or lower(r.owner) = lower( ?2 )) and r.id in ?3")
   List<ReplicationIdAndTypeProjection> findAllRepIdAndTypeByOwnerAndIds(boolean isAllowAllOwners, String owner,
                                                                         List<String> replicationIds);

   @Query("select count(*) from ReplicationEntity r " +
          "join r.settings.destinationReplicator dstRtr " +
          "where r.settings.isMigration = ?1 and dstRtr.instanceId = ?2")
   long countByIsMigrationAndDestinationReplicator(
         boolean isMigration, UUID destinationReplicatorInstanceId);

   /**
    * Inclusive comparison: replications created exactly at the given date are included.
    */
   @Query("select r.id from ReplicationEntity r where r.createdAt <= ?1 ")
   List<String>findAllByCreatedBefore(Date date);
}
