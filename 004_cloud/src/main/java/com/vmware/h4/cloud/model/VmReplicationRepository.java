/*
 * Declares a Spring Data JPA repository over VmReplicationEntity rows, keyed by a String id, with
 * JPQL queries that read whole entities, single columns or interface projections, plus bulk
 * updates of recovery fields. Most reads share one filter shape: the owner column is compared
 * case-insensitively with a given name unless a boolean flag passed in the same call makes the
 * clause true for every row. Several queries instead require the owner to equal the destination
 * (or source) org and site joined as "org@site". Reads navigate from each VM row through its vApp
 * replication to source and destination info, site and org.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.model.projection.ReplicationIdsAndTypesProjection;
import com.vmware.h4.cloud.model.projection.RtVappIdDestOrgProjection;
import com.vmware.h4.cloud.model.projection.SummaryInfoProjection;
import com.vmware.h4.cloud.model.projection.VmOngoingReplicationDestinationProjection;
import com.vmware.h4.cloud.model.projection.VmRepIdSrcDestOrgProjection;
import com.vmware.h4.cloud.model.projection.VmRepIdSrcSiteDestOrgVmVappNameProjection;
import com.vmware.h4.cloud.model.projection.VmReplicationDestinationProjection;
import com.vmware.h4.cloud.model.projection.VmReplicationIdProjection;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository interface combining JpaRepository CRUD with JpaSpecificationExecutor so callers can
 * also build dynamic criteria queries; every custom method here uses positional JPQL parameters,
 * so argument order must match the ?n indexes, which differ from method to method.
 */
@SuppressWarnings("unused")
public interface VmReplicationRepository extends JpaRepository<VmReplicationEntity, String>,
      JpaSpecificationExecutor<VmReplicationEntity> {

   /**
    * Returns every VM row of one vApp replication; when filterByAllOwners is true the owner
    * comparison is bypassed, otherwise only rows whose owner equals ownerFilter ignoring case are
    * kept, e.g. owner "Org1@SiteA" matches filter "org1@sitea".
    */
   @Query("select r from VmReplicationEntity r where r.vAppReplication.id = ?1 "
         + "and (lower(r.owner) = lower( ?2 ) "
         + "or TRUE = ?3)")
   List<VmReplicationEntity> findByVAppReplicationId(String vappReplicationId,
         String ownerFilter, boolean filterByAllOwners);

   /**
    * Single-row lookup by id under the owner filter; returns null when the id is absent or the
    * owner does not match and the bypass flag is false.
    */
   @Query("select r from VmReplicationEntity r where "
         + "r.id = ?1 "
         + "and (lower(r.owner) = lower( ?2 ) "
         + "or TRUE = ?3)")
   VmReplicationEntity findByIdAndOwner(String replicationId,
         String ownerFilter, boolean filterByAllOwners);

   /**
    * Maps cloud replication ids to manager replication ids, skipping rows whose manager id is
    * still null, so the result can be shorter than the input set; the aliases feed the
    * VmReplicationIdProjection getters.
    */
   @Query("select r.id as cloudReplicationId, r.managerReplicationId as managerReplicationId from VmReplicationEntity r " +
         "where r.id in ?1 and r.managerReplicationId is not null and (lower(r.owner) = lower( ?2 ) "
         + "or TRUE = ?3)")
   List<VmReplicationIdProjection> findManagerReplicationIdsByIdsAndOwner(Set<String> vmReplicationIds,
         String ownerNameFilter, boolean filterByAllOwners);

   /**
    * Unlike the previous query there is no bypass flag: the owner must always match, and the given
    * site must be either the source site or the destination site of the vApp replication.
    */
   @Query("select r.id as cloudReplicationId, r.managerReplicationId as managerReplicationId from VmReplicationEntity r " +
         "where r.id in ?1 and r.managerReplicationId is not null and " +
         "(r.vAppReplication.sourceVAppInfo.source.site = ?2 or " +
         "r.vAppReplication.destinationVAppInfo.destination.site = ?2)" +
         "and lower(r.owner) = lower( ?3 )")
   List<VmReplicationIdProjection> findManagerReplicationIdsByIdsAndAnySiteAndOwner(Set<String> vmReplicationIds,
         String siteNameFilter, String ownerNameFilter);

   /**
    * Source site must always match; the org check applies unless isServiceProvider is true, in
    * which case any source org and owner passes. Otherwise the source org must match and the owner
    * must be the destination org and site joined by '@', e.g. destinationOrg "Org1" at site "B"
    * requires owner "org1@b" in any case.
    */
   @Query("select r.id as cloudReplicationId, r.managerReplicationId as managerReplicationId from VmReplicationEntity r " +
         "where r.id in ?1 and r.managerReplicationId is not null and r.vAppReplication.sourceVAppInfo.source.site = ?2 and " +
         "((lower(r.vAppReplication.sourceVAppInfo.sourceOrg) = lower( ?3 ) and " +
         "lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site))) " +
         "or TRUE = ?4)")
   List<VmReplicationIdProjection> findManagerReplicationIdsByIdsAndSourceSiteAndSourceOrg(Set<String> vmReplicationIds,
         String sourceSiteNameFilter, String sourceOrgNameFilter, boolean isServiceProvider);

   /**
    * Lists all VM rows visible to one owner, or every row when filterByAllOwners is true.
    */
   @Query("select r from VmReplicationEntity r where "
         + "(lower(r.owner) = lower( ?1 ) "
         + "or TRUE = ?2)")
   List<VmReplicationEntity> findByOwner(String ownerNameFilter, boolean filterByAllOwners);

   /**
    * The destination org condition is applied even when the owner filter is bypassed, so a true
    * flag still narrows the result to one destination org.
    */
   @Query("select r from VmReplicationEntity r where " +
         "(lower(r.owner) = lower( ?1 ) or TRUE = ?2) and " +
         "lower(r.vAppReplication.destinationVAppInfo.destinationOrg) = lower( ?3 )")
   List<VmReplicationEntity> findByOwnerAndDestinationOrg(String ownerNameFilter, boolean filterByAllOwners, String destinationOrgNameFilter);

   /**
    * Parameter order is flag, org, site while the JPQL reads site from ?3 and org from ?2; the
    * flag only relaxes the owner-equals-destination "org@site" check, never the source site or
    * source org match.
    */
   @Query("select r from VmReplicationEntity r where r.vAppReplication.sourceVAppInfo.source.site = ?3 and " +
         "lower(r.vAppReplication.sourceVAppInfo.sourceOrg) = lower( ?2 ) and " +
         "(lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site)) " +
         "or TRUE = ?1)")
   List<VmReplicationEntity> findBySourceOrgAndSourceSite(boolean filterByAllOwners, String sourceOrgNameFilter, String sourceSiteNameFilter);

   /**
    * Same as the previous query without the source org condition; note the overload further down
    * that takes only a site name and applies no owner check at all.
    */
   @Query("select r from VmReplicationEntity r where r.vAppReplication.sourceVAppInfo.source.site = ?2 and "
         + "(lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site)) "
         + "or TRUE = ?1)")
   List<VmReplicationEntity> findBySourceSite(boolean filterByAllOwners, String sourceSiteNameFilter);

   /**
    * Single-row version of the any-site lookup: id must match, the site may be source or
    * destination, and the owner check cannot be bypassed.
    */
   @Query("select r from VmReplicationEntity r where " +
         "r.id = ?1 and " +
         "(r.vAppReplication.sourceVAppInfo.source.site = ?2 or " +
         "r.vAppReplication.destinationVAppInfo.destination.site = ?2)" +
         "and lower(r.owner) = lower( ?3 )")
   VmReplicationEntity findByIdAndAnySiteAndOwner(String vmReplicationId,
         String siteNameFilter, String ownerNameFilter);

   /**
    * Combines id, the bypassable owner filter and a mandatory source site match; yields null if
    * any of them fails.
    */
   @Query("select r from VmReplicationEntity r where "
         + "r.id = ?1 "
         + "and (lower(r.owner) = lower( ?2 ) "
         + "or TRUE = ?3) "
         + "and r.vAppReplication.sourceVAppInfo.source.site = ?4")
   VmReplicationEntity findByIdAndOwnerAndSourceSite(String vmReplicationId,
         String ownerNameFilter, boolean filterByAllOwners, String sourceSiteNameFilter);

   /**
    * Single-row form of the source site and source org filter: the trailing flag makes org and
    * owner irrelevant, but the id and source site must still match.
    */
   @Query("select r from VmReplicationEntity r where "
         + "r.id = ?1 and " +
         "r.vAppReplication.sourceVAppInfo.source.site = ?2 and " +
         "((lower(r.vAppReplication.sourceVAppInfo.sourceOrg) = lower( ?3 ) and " +
         "lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site))) " +
         "or TRUE = ?4)")
   VmReplicationEntity findByIdAndSourceSiteAndSourceOrg(String vmReplicationId,
         String sourceSiteFilter, String sourceOrgFilter, boolean filterByAllOwners);

   /**
    * Returns every VM row whose vApp replication comes from the given source site, with no owner
    * or org restriction.
    */
   @Query("select r from VmReplicationEntity r where r.vAppReplication.sourceVAppInfo.source.site = ?1")
   List<VmReplicationEntity> findBySourceSite(String sourceSiteNameFilter);

   /**
    * Reverse of the id mapping queries above: finds entities by their manager replication ids.
    */
   @Query("select r from VmReplicationEntity r where r.managerReplicationId in ?1")
   List<VmReplicationEntity> findByH4ReplicationIds(List<String> managerReplicationIds);

   /**
    * Loads only the id column of every row; as a Set, duplicates cannot appear.
    */
   @Query("select r.id from VmReplicationEntity r")
   Set<String> allReplicationIds();

   /**
    * Rows that have an rtVmId and whose recovery state is the literal 'NOT_STARTED'.
    */
   @Query("select r from VmReplicationEntity r where r.rtVmId is not null and r.recoveryState = 'NOT_STARTED'")
   List<VmReplicationEntity> findAllNotStartedRtVmReplications();

   /**
    * Bulk update that flips useRtVm off only for listed rows still flagged and not started; the
    * returned count lets callers see how many rows actually changed, so ids already off or in
    * another state are not counted. As a JPQL bulk update it runs outside the persistence context,
    * so entities already loaded keep their old values and a transaction is needed.
    */
   @Modifying
   @Query("update VmReplicationEntity r set r.useRtVm = false where r.id in ?1 and r.useRtVm = TRUE and r.recoveryState = 'NOT_STARTED'")
   int turnOffUseRtVmFlag(List<String> replicationIds);

   /**
    * Bulk update of one column by id; bypasses loaded entity instances, so callers holding the
    * entity must reload it to see the new value.
    */
   @Modifying
   @Query("update VmReplicationEntity r set r.recoveredVmId = ?1 where r.id = ?2")
   void updateRecoveredVmId(String recoveredVmId, String replicationId);

   /**
    * Writes recovery state, vim server uuid and recovered moref in one statement so the three stay
    * consistent for the replication; the id is the fourth parameter.
    */
   @Modifying
   @Query("update VmReplicationEntity r set r.recoveryState = ?1, r.vimServerUuid = ?2, r.recoveredVmMoref = ?3 "
         + "where r.id = ?4")
   void updateRecoveryInfo(String recoveryState, String vimServerUuid, String recoveredVmMoref,
         String replicationId);

   /**
    * Updates only the recovered VM moref, leaving the recovery state untouched.
    */
   @Modifying
   @Query("update VmReplicationEntity r set r.recoveredVmMoref = ?1 where r.id = ?2")
   void updateRecoveredVmMoref(String recoveredVmMoref, String replicationId);

   /**
    * Sets the recovery state string directly; the queries here compare it with literals such as
    * 'NOT_STARTED', 'IN_PROGRESS', 'TEST' and 'COMPLETE', so other spellings would fall outside
    * those filters.
    */
   @Modifying
   @Query("update VmReplicationEntity r set r.recoveryState = ?1 where r.id = ?2")
   void updateRecoveryState(String recoveryState, String replicationId);

   /**
    * Reads just the VM name column; returns null when no row has the id.
    */
   @Query("select r.vmName from VmReplicationEntity r where r.id = ?1")
   String findVmName(String replicationId);

   /**
    * Returns the embedded or related source info of the parent vApp replication without loading
    * the VM entity.
    */
   @Query("select r.vAppReplication.sourceVAppInfo from VmReplicationEntity r where r.id = ?1")
   SourceVAppInfoEntity findSourceInfo(String replicationId);

   /**
    * Rows whose recovery state is exactly 'IN_PROGRESS'.
    */
   @Query("select r from VmReplicationEntity r where r.recoveryState = 'IN_PROGRESS'")
   List<VmReplicationEntity> findInProgressReplications();

   /**
    * The stored destination org is lower-cased before the IN test, but the given names are not, so
    * callers must pass lower-case names for a match.
    */
   @Query("select r from VmReplicationEntity r where lower(r.vAppReplication.destinationVAppInfo.destinationOrg) in ?1")
   List<VmReplicationEntity> findByDestinationOrgs(Set<String> orgNames);

   /**
    * Complement of the previous query with the same lower-case requirement on the given names.
    */
   @Query("select r from VmReplicationEntity r where lower(r.vAppReplication.destinationVAppInfo.destinationOrg) not in ?1")
   List<VmReplicationEntity> findByNotDestinationOrgs(Set<String> orgNames);

   /**
    * Counts VM rows for one destination org, compared case-insensitively.
    */
   @Query("select count(*) from VmReplicationEntity r where lower(r.vAppReplication.destinationVAppInfo.destinationOrg) = lower( ?1 )")
   int countByDestinationOrg(String orgName);

   /**
    * Counts ongoing replications per destination VDC: rows in state 'TEST' or 'COMPLETE' are
    * excluded, and under SQL comparison rules rows with a null state also fail the != tests. VDC
    * ids with no remaining rows are absent from the result rather than returned with zero.
    */
   @Query("select r.vAppReplication.destinationVAppInfo.destinationVdcId as destinationVdcId, " +
         "count(r.vAppReplication.destinationVAppInfo.destinationVdcId) as replicationsCount from VmReplicationEntity r " +
         "where r.vAppReplication.destinationVAppInfo.destinationVdcId in (?1) and r.recoveryState != 'TEST' " +
         "and r.recoveryState != 'COMPLETE' and (lower(r.owner) = lower( ?2 ) " +
         "or TRUE = ?3) group by r.vAppReplication.destinationVAppInfo.destinationVdcId")
   List<VmOngoingReplicationDestinationProjection> findOngoingPerDestinationOrgVdcId(
         Set<UUID> orgVdcIdFilter, String replicationOwnerNameFilter,
         boolean filterByAllOwners);

   /**
    * Counts replications attached to one SLA profile, used regardless of owner.
    */
   @Query("select count(*) from VmReplicationEntity r where r.slaProfile is not null and r.slaProfile.id = ?1")
   int countBySlaProfileId(String slaProfileId);

   /**
    * Same count narrowed to a destination org, compared case-insensitively.
    */
   @Query("select count(*) from VmReplicationEntity r where r.slaProfile is not null and r.slaProfile.id = ?1 and lower(r.vAppReplication.destinationVAppInfo.destinationOrg) = lower( ?2 )")
   int countBySlaProfileIdAndDestinationOrg(String slaProfileId, String destinationOrgName);

   /**
    * Same count narrowed to a source org, compared case-insensitively.
    */
   @Query("select count(*) from VmReplicationEntity r where r.slaProfile is not null and r.slaProfile.id = ?1 and lower(r.vAppReplication.sourceVAppInfo.sourceOrg) = lower( ?2 )")
   int countBySlaProfileIdAndSourceOrg(String slaProfileId, String sourceOrgName);

   /**
    * Uses JPQL type() to test whether the destination site entity is a VcSiteEntity subtype; the
    * Optional is empty when no row has the id.
    */
   @Query("select type(e.vAppReplication.destinationVAppInfo.destination) = VcSiteEntity from VmReplicationEntity as e where e.id = ?1")
   Optional<Boolean> isVcenterReplication(String cloudVmReplicationId);

   /**
    * Same subtype test applied to the source site instead of the destination.
    */
   @Query("select type(e.vAppReplication.sourceVAppInfo.source) = VcSiteEntity from VmReplicationEntity as e where e.id = ?1")
   Optional<Boolean> isFromVcenterReplication(String cloudVmReplicationId);

   /**
    * Returns the manager replication id for one row under the owner filter; empty when the row is
    * missing or not visible, and a row with a null manager id also yields empty.
    */
   @Query("select r.managerReplicationId from VmReplicationEntity r where r.id = ?1 "
         + "and (lower(r.owner) = lower( ?2 ) "
         + "or TRUE = ?3) ")
   Optional<String> findH4ReplicationId(String cloudVmReplicationId, String owner, boolean filterByAllOwners);

   /**
    * Projection of destination details for ongoing replications arriving at one site: rows need a
    * manager id and a state other than 'TEST' or 'COMPLETE'. isServiceProvider true skips the
    * allowedSites check; otherwise the source site must be in allowedSites.
    */
   @Query("select r.managerReplicationId as managerReplicationId," +
         "r.vAppReplication.destinationVAppInfo.destinationVdcId as destinationVdcId," +
         "r.vAppReplication.destinationVAppInfo.destinationVdcName as destinationVdcName," +
         "r.vAppReplication.destinationVAppInfo.destinationOrg as destinationOrg, " +
         "r.vAppReplication.sourceVAppInfo.isTemplate as isTemplate from VmReplicationEntity r " +
         "where r.vAppReplication.destinationVAppInfo.destination.site = ?1 and r.managerReplicationId is not null " +
         "and r.recoveryState != 'TEST' and r.recoveryState != 'COMPLETE' " +
         "and (lower(r.owner) = lower( ?2 ) or TRUE = ?3) " +
         "and (TRUE = ?4 or r.vAppReplication.sourceVAppInfo.source.site in ?5)")
   List<VmReplicationDestinationProjection> findOngoingVmReplicationDestinationInfos(String destinationSite,
         String ownerNameFilter, boolean filterByAllOwners, boolean isServiceProvider, Set<String> allowedSites);

   /**
    * HBRSRV replications created at or before the given time; the bound is inclusive.
    */
   @Query("select r from VmReplicationEntity r where " +
         "r.createdAt <= ?1 and r.vAppReplication.dataEngine = 'HBRSRV'")
   List<VmReplicationEntity> findHbrReplicationsStartedBefore(Date datetime);

   /**
    * Summary projection with optional filters: a true first flag ignores the owner, an empty
    * destination org string disables the org check, and a null sourceSiteType or
    * destinationSiteType disables that typeid check, so passing true, any owner, empty org and two
    * nulls returns every row.
    */
   @Query("select r.id as id, r.owner as owner, r.recoveryState as recoveryState, " +
         "r.isReversed as isReversed, r.vAppReplication.id as vappReplicationId, r.vAppReplication.sourceVAppInfo.source.site as sourceSite, " +
         "r.vAppReplication.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "r.vAppReplication.destinationVAppInfo.destination.site as destinationSite, " +
         "r.vAppReplication.destinationVAppInfo.destinationOrg as destinationOrg from " +
         "VmReplicationEntity r " +
         "where (TRUE = ?1 " +
         "or lower(r.owner) = lower( ?2 )) " +
         "and (?3 = '' " +
         "or lower(r.vAppReplication.destinationVAppInfo.destinationOrg) = lower( ?3 )) " +
         "and (?4 is NULL or r.vAppReplication.sourceVAppInfo.source.typeid = ?4 ) " +
         "and (?5 is NULL or r.vAppReplication.destinationVAppInfo.destination.typeid = ?5 ) ")
   List<SummaryInfoProjection> findByDestOrgAndSourceSiteTypeAndDestSiteType(boolean filterByAllOwners,
         String replicationOwnerNameFilter, String destinationOrgNameFilter, String sourceSiteType, String destinationSiteType);

   /**
    * No bypass here: owner must match, and both source and destination sites must belong to the
    * given sets.
    */
   @Query("select r.id as id, r.owner as owner, r.recoveryState as recoveryState, " +
         "r.isReversed as isReversed, r.vAppReplication.id as vappReplicationId, r.vAppReplication.sourceVAppInfo.source.site as sourceSite, " +
         "r.vAppReplication.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "r.vAppReplication.destinationVAppInfo.destination.site as destinationSite, " +
         "r.vAppReplication.destinationVAppInfo.destinationOrg as destinationOrg from " +
         "VmReplicationEntity r " +
         "where " +
         "lower(r.owner) = lower( ?1 ) and " +
         "r.vAppReplication.sourceVAppInfo.source.site in ?2 and " +
         "r.vAppReplication.destinationVAppInfo.destination.site in ?3 ")
   List<SummaryInfoProjection> findByOwnerAndSourceSitesAndDestSites(String currentUserRefId, Set<String> sourceSites, Set<String> destinationSites);

   /**
    * With isServiceProvider true, the owner check is skipped and an empty sourceOrg returns every
    * row from the source site; a non-empty sourceOrg must match in either case. With the flag
    * false and an empty sourceOrg, no row can satisfy the last clause, so the result is empty.
    */
   @Query("select r.id as id, r.owner as owner, r.recoveryState as recoveryState, " +
         "r.isReversed as isReversed, r.vAppReplication.id as vappReplicationId, " +
         "r.vAppReplication.sourceVAppInfo.source.site as sourceSite, " +
         "r.vAppReplication.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "r.vAppReplication.destinationVAppInfo.destination.site as destinationSite, " +
         "r.vAppReplication.destinationVAppInfo.destinationOrg as destinationOrg from " +
         "VmReplicationEntity r " +
         "where " +
         "(TRUE = ?1 or lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site))) and " +
         "r.vAppReplication.sourceVAppInfo.source.site = ?2 and " +
         "((TRUE = ?1 and ?3 = '') or " +
         "( ?3 <> '' and lower(r.vAppReplication.sourceVAppInfo.sourceOrg) = lower( ?3 )))")
   List<SummaryInfoProjection> findBySourceSiteAndSourceOrg(boolean isServiceProvider, String sourceSite, String sourceOrg);

   /**
    * Replications using one SLA profile, narrowed by owner unless the flag is true; the flag comes
    * first in this method.
    */
   @Query("select r from VmReplicationEntity r where "
         + "(TRUE = ?1 or lower(r.owner) = lower( ?2 )) and "
         + "r.slaProfile.id = ?3")
   List<VmReplicationEntity> findBySlaProfileId(boolean filterByAllOwners, String ownerNameFilter, String slaProfileId);

   /**
    * Adds a case-insensitive destination org match to the SLA profile filter; the org check stays
    * even when owners are bypassed.
    */
   @Query("select r from VmReplicationEntity r where "
         + "(TRUE = ?1 or lower(r.owner) = lower( ?2 )) "
         + "and r.slaProfile.id = ?3 and lower(r.vAppReplication.destinationVAppInfo.destinationOrg) = lower( ?4 )")
   List<VmReplicationEntity> findBySlaProfileIdAndDestinationOrg(boolean filterByAllOwners, String ownerNameFilter,
         String slaProfileId, String orgName);

   /**
    * Same as above but matching the source org instead of the destination org.
    */
   @Query("select r from VmReplicationEntity r where "
         + "(TRUE = ?1 or lower(r.owner) = lower( ?2 )) "
         + "and r.slaProfile.id = ?3 and lower(r.vAppReplication.sourceVAppInfo.sourceOrg) = lower( ?4 )")
   List<VmReplicationEntity> findBySlaProfileIdAndSourceOrg(boolean filterByAllOwners, String ownerNameFilter, String slaProfileId, String sourceOrgName);

   /**
    * Ids of rows flagged as having an encrypted source VM.
    */
   @Query("select r.id from VmReplicationEntity r where r.encryptedSourceVm = TRUE")
   Set<String> findIdsWithEncryptedSourceVm();

   /**
    * Reads the data engine of the parent vApp replication; empty when the id is unknown.
    */
   @Query("select r.vAppReplication.dataEngine from VmReplicationEntity r where r.id = ?1")
   Optional<DataEngine> getDataEngineById(String cloudReplicationId);

   /**
    * Explicit joins expose the vApp replication and destination site so the projection can carry
    * migration flag, data engine and an isC2V flag computed by type() against VcSiteEntity;
    * filtered by VM replication ids.
    */
   @Query("select r.id as id, vappr.id as vappReplicationId, vappr.isMigration as isMigration, vappr.dataEngine as dataEngine, " +
         "type(destInfo) = VcSiteEntity as isC2V from VmReplicationEntity r join r.vAppReplication vappr join vappr.destinationVAppInfo.destination destInfo " +
         "where (TRUE = ?1 or lower(r.owner) = lower( ?2 )) and " +
         "r.id in ?3")
   List<ReplicationIdsAndTypesProjection> findAllRepIdsAndTypesByOwnerAndIds(boolean filterByAllOwners,
         String replicationOwnerNameFilter, List<String> vmReplicationIds);

   /**
    * Same projection but selecting every VM row belonging to the listed vApp replication ids.
    */
   @Query("select r.id as id, vappr.id as vappReplicationId, vappr.isMigration as isMigration, vappr.dataEngine as dataEngine, " +
         "type(destInfo) = VcSiteEntity as isC2V from VmReplicationEntity r join r.vAppReplication vappr join vappr.destinationVAppInfo.destination destInfo " +
         "where (TRUE = ?1 or lower(r.owner) = lower( ?2 )) and " +
         "r.vAppReplication.id in ?3")
   List<ReplicationIdsAndTypesProjection> findAllRepIdsAndTypesByOwnerAndVappRepIds(boolean filterByAllOwners,
         String replicationOwnerNameFilter, List<String> vappReplicationIds);

   /**
    * Counts other VM rows in the same vApp replication whose owner is the destination "org@site";
    * the given VM row is excluded, so a result of zero means no sibling is owned that way.
    */
   @Query("select count(*) from VmReplicationEntity r where r.vAppReplication.id = ?1 and r.id <> ?2 and " +
         "lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site))")
   int countVmRepsOwnedByOrgByVappRepIdExcludingVmRepId(String vappRepId, String vmRepId);

   /**
    * Distinct non-null placement policy UUIDs referenced by any replication.
    */
   @Query("select distinct(r.placementPolicy) from VmReplicationEntity r where r.placementPolicy is not null")
   List<UUID> findAllUniqueComputePlacementPolicies();

   /**
    * Distinct non-null sizing policy UUIDs referenced by any replication.
    */
   @Query("select distinct(r.sizingPolicy) from VmReplicationEntity r where r.sizingPolicy is not null")
   List<UUID> findAllUniqueComputeSizingPolicies();

   /**
    * Ids of every row whose state is not 'COMPLETE'; under SQL comparison rules rows with a null
    * state are excluded too.
    */
   @Query("select r.id from VmReplicationEntity r where r.recoveryState <> 'COMPLETE'")
   Set<String> findAllNonRecoveredReplicationIds();

   /**
    * Detail projection for non-migration replications created strictly before the given date, with
    * VM, vApp, site and org names plus the manager id.
    */
   @Query("select " +
         "r.id as id, " +
         "r.vmName as vmName, " +
         "r.vmId as vmId, " +
         "vappr.vAppDescriptor.name as vappName, " +
         "vappr.sourceVAppInfo.vAppId as vappId, " +
         "vappr.sourceVAppInfo.source.site as sourceSite, " +
         "vappr.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "vappr.destinationVAppInfo.destination.site as destinationSite, " +
         "vappr.destinationVAppInfo.destinationOrg as destinationOrg, " +
         "r.createdAt as startTime, " +
         "r.managerReplicationId as managerReplicationId " +
         "from VmReplicationEntity r join r.vAppReplication vappr " +
         "where vappr.isMigration = FALSE and r.createdAt < ?1")
   List<VmRepIdSrcSiteDestOrgVmVappNameProjection> findAllRepIdsAndVmVappNameAndSourceSite(Date date);

   /**
    * Same projection restricted to an org: the org matches as destination, or as source when the
    * destination typeid is 'vcenter'. When isServiceProvider is false the owner clause passes for
    * every row; when true the owner must be the destination or the source "org@site".
    */
   @Query("select " +
         "r.id as id, " +
         "r.vmName as vmName, " +
         "r.vmId as vmId, " +
         "vappr.vAppDescriptor.name as vappName, " +
         "vappr.sourceVAppInfo.vAppId as vappId, " +
         "vappr.sourceVAppInfo.source.site as sourceSite, " +
         "vappr.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "vappr.destinationVAppInfo.destination.site as destinationSite, " +
         "vappr.destinationVAppInfo.destinationOrg as destinationOrg, " +
         "r.createdAt as startTime, " +
         "r.managerReplicationId as managerReplicationId " +
         "from VmReplicationEntity r join r.vAppReplication vappr " +
         "where vappr.isMigration = FALSE and r.createdAt < ?1 and " +
         "(" +
            "lower(vappr.destinationVAppInfo.destinationOrg) = lower( ?2 ) or " +
            "(lower(vappr.sourceVAppInfo.sourceOrg) = lower( ?2 ) and " +
            "vappr.destinationVAppInfo.destination.typeid = 'vcenter')" +
         ") and (" +
            "FALSE = ?3 or " +
            "lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site)) or " +
            "lower(r.owner) = lower(concat(r.vAppReplication.sourceVAppInfo.sourceOrg, '@', r.vAppReplication.sourceVAppInfo.source.site))" +
         ")")
   List<VmRepIdSrcSiteDestOrgVmVappNameProjection> findAllRepIdsAndVmVappNameAndSourceSiteByDestinationOrg(
         Date date, String destinationOrg, boolean isServiceProvider);

   /**
    * Smaller projection for one destination org created before the date; with isServiceProvider
    * true only rows owned by the destination "org@site" remain, with false every owner passes.
    */
   @Query("select " +
         "r.id as id, " +
         "vappr.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "vappr.destinationVAppInfo.destinationOrg as destinationOrg, " +
         "r.createdAt as startTime, " +
         "r.managerReplicationId as managerReplicationId " +
         "from VmReplicationEntity r join r.vAppReplication vappr " +
         "where r.createdAt < ?1 and " +
         "lower(vappr.destinationVAppInfo.destinationOrg) = lower( ?2 ) and " +
         "(FALSE = ?3 or " +
            "lower(r.owner) = lower(concat(r.vAppReplication.destinationVAppInfo.destinationOrg, '@', r.vAppReplication.destinationVAppInfo.destination.site))" +
         ")")
   List<VmRepIdSrcDestOrgProjection> findAllRepIdsAndSourceOrgByDestinationOrg(
         Date date, String destinationOrg, boolean isServiceProvider);

   /**
    * Same projection across all orgs, keeping only rows created before the date that have a
    * destination org.
    */
   @Query("select " +
         "r.id as id, " +
         "vappr.sourceVAppInfo.sourceOrg as sourceOrg, " +
         "vappr.destinationVAppInfo.destinationOrg as destinationOrg, " +
         "r.createdAt as startTime, " +
         "r.managerReplicationId as managerReplicationId " +
         "from VmReplicationEntity r join r.vAppReplication vappr " +
         "where r.createdAt < ?1 and " +
         "vappr.destinationVAppInfo.destinationOrg is not null")
   List<VmRepIdSrcDestOrgProjection> findAllRepIdsAndSourceOrg(Date date);

   /**
    * Entity lookup by a list of ids under the owner filter; ids not found or not visible are
    * simply missing from the result.
    */
   @Query("select r from VmReplicationEntity r where (lower(r.owner) = lower( ?2 ) or TRUE = ?3) and r.id in ?1")
   List<VmReplicationEntity> findAllByIdsAndOwner(List<String> ids, String ownerNameFilter, boolean filterByAllOwners);

   /**
    * Entity lookup by parent vApp replication ids under the owner filter.
    */
   @Query("select r from VmReplicationEntity r where (lower(r.owner) = lower( ?2 ) or TRUE = ?3) and r.vAppReplication.id in ?1")
   List<VmReplicationEntity> findAllByVappReplicationIdsAndOwner(List<String> ids, String ownerNameFilter, boolean filterByAllOwners);

   /**
    * HBRSRV rows that have a manager id, are not in state 'COMPLETE' and have no rtVmId; the
    * rtVmId null test separates this set from the next query.
    */
   @Query("select r from VmReplicationEntity r where " +
         "r.managerReplicationId is not null and " +
         "r.recoveryState <> 'COMPLETE' and " +
         "r.rtVmId is null and " +
         "r.vAppReplication.dataEngine = 'HBRSRV'")
   List<VmReplicationEntity> findAllNonRecoveredHbrIndepDiskReplications();

   /**
    * Counterpart of the previous query keeping only rows that do have an rtVmId.
    */
   @Query("select r from VmReplicationEntity r where " +
         "r.managerReplicationId is not null and " +
         "r.recoveryState <> 'COMPLETE' and " +
         "r.rtVmId is not null and " +
         "r.vAppReplication.dataEngine = 'HBRSRV'")
   List<VmReplicationEntity> findAllNonRecoveredHbrRtReplications();

   /**
    * Distinct pairs of rt vApp id and destination org for non-complete rows with a manager id and
    * an rtVmId, so several VMs of one vApp yield a single pair.
    */
   @Query("select distinct vappr.destinationVAppInfo.rtVAppId as rtVappId, vappr.destinationVAppInfo.destinationOrg as destOrg " +
         "from VmReplicationEntity r join r.vAppReplication vappr " +
         "where r.managerReplicationId is not null and " +
         "r.recoveryState <> 'COMPLETE' and " +
         "r.rtVmId is not null ")
   List<RtVappIdDestOrgProjection> findAllNonRecoveredRtVAppIdAndOrg();

   /**
    * Finds VM rows whose vApp descriptor records the given source catalog item id.
    */
   @Query("select r from VmReplicationEntity r where r.vAppReplication.vAppDescriptor.sourceCatalogItemId = ?1")
   List<VmReplicationEntity> findAllByVappSourceCatalogItemId(String sourceCatalogItemId);
}
