/*
 * Spring Data repository for DmReplicationEntity, declaring JPQL queries for owner-checked
 * lookups, lookups by VM or replicator, and the initial-sync state machine. Each state change is a
 * conditional bulk update whose where clause lists the allowed prior states, so the returned row
 * count tells the caller whether the transition happened.
 */
package com.vmware.h4.manager.h4dm.jpa;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface DmReplicationRepository
         extends JpaRepository<DmReplicationEntity, String>, JpaSpecificationExecutor<DmReplicationEntity> {

   /**
    * The "TRUE = ?3" term lets an admin caller match rows of any owner, while a non-admin matches
    * only rows whose owner equals ?2.
    */
   @Query(  " select r "
          + " from DmReplicationEntity r "
          + " where r.id = ?1 and (r.owner = ?2 or TRUE = ?3)"
   )
   Optional<DmReplicationEntity> findByIdAndOwner(
            String replicationId, String owner, boolean admin);

   @Query(  " select count(*) "
          + " from DmReplicationEntity r "
          + " where "
          + "    r.settings.vcId = ?1 and "
          + "   r.settings.vmId = ?2"
   )
   int countReplicationsByVcIdAndVmId(
            String vcId, String vmId);

   /**
    * Matches when the given id is the instanceId of either the source or the destination
    * replicator.
    */
   @Query(
           "select r from DmReplicationEntity r where r.sourceReplicator.instanceId = ?1 or r.destinationReplicator.instanceId = ?1")
   List<DmReplicationEntity> findAllByReplicatorId(
        UUID registrationId);

   @Query(  " select r "
      + " from DmReplicationEntity r "
      + " where r.id in ?1 AND (r.owner = ?2 or TRUE = ?3)"
   )
   List<DmReplicationEntity> findByIdsAndOwner(
      Set<String> replicationIds, String owner, boolean admin);

   /**
    * Only the column side of the vmId test is lowercased, so candidates in ?3 must already be
    * lowercase to match. The vcId test lowercases both sides. Returns the lowercased VM ids that
    * already replicate from the given source site.
    */
   @Query("select lower(r.settings.vmId) from DmReplicationEntity r "
          + "where r.sourceReplicator.site = ?1 "
          + "and lower(r.settings.vcId) = lower(?2) "
          + "and lower(r.settings.vmId) in ?3")
   Set<String> filterVmIdsBySiteAndVcId(String sourceSite, String vcId, Collection<String> vmIdCandidatesToFilter);

   /**
    * Returns DELAYED replications whose scheduled initialSyncTime is at or before now.
    */
   @Query("select r.id from DmReplicationEntity r "
          + "where r.settings.initialSyncTime <= ?1 and r.initialSyncState = 'DELAYED'")
   List<String> findDelayedReplications(Date now);
   
   /**
    * Bulk JPQL updates bypass the persistence context, so entities already loaded keep their old
    * initialSyncState until reloaded. This one moves every IN_PROGRESS row back to DELAYED and
    * returns how many changed.
    */
   @Modifying
   @Query("update DmReplicationEntity r set r.initialSyncState = 'DELAYED' where r.initialSyncState = 'IN_PROGRESS'")
   int delayActiveInitialSyncs();

   /**
    * Returns 1 when the replication was NOT_STARTED or IN_PROGRESS and is now DELAYED. Returns 0
    * when it is already DELAYED, is FINISHED, or the id is unknown.
    */
   @Modifying
   @Query("update DmReplicationEntity r set r.initialSyncState = 'DELAYED' where "
            + "(r.initialSyncState = 'NOT_STARTED' or r.initialSyncState = 'IN_PROGRESS') "
            + "and r.id = ?1")
   int delayInitialSync(String replicationId);

   /**
    * A result of 0 means the replication was already IN_PROGRESS, was FINISHED, or does not exist.
    */
   @Modifying
   @Query(
      "update DmReplicationEntity r set r.initialSyncState = 'IN_PROGRESS' where "
          + "(r.initialSyncState = 'NOT_STARTED' or r.initialSyncState = 'DELAYED') "
          + "and r.id = ?1")
   int setInitialSyncInProgress(String replicationId);

   /**
    * Only an IN_PROGRESS replication can become FINISHED.
    */
   @Modifying
   @Query("update DmReplicationEntity r set r.initialSyncState = 'FINISHED' where r.initialSyncState = 'IN_PROGRESS' "
            + "and r.id = ?1")
   int setInitialSyncFinished(String replicationId);

   @Query("select r from DmReplicationEntity r "
          + "where (r.owner = ?1 or TRUE = ?2) and r.sourceReplicator.site in ?3 and r.destinationReplicator.site in ?4")
   List<DmReplicationEntity> findBySourceSitesAndDestSites(String owner, boolean admin, Set<String> sourceSites,
            Set<String> destSites);

   /**
    * Unlike findBySourceSitesAndDestSites there is no admin bypass here, so the owner must be one
    * of ?3.
    */
   @Query("select r from DmReplicationEntity r "
            + "where r.sourceReplicator.site in ?1 "
            + "and r.destinationReplicator.site in ?2 "
            + "and r.owner in ?3")
   List<DmReplicationEntity> findBySourceSitesAndDestSitesAndOwners(Set<String> sourceSites, Set<String> destSites,
            Set<String> owners);

}
