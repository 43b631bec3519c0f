/*
 * Spring Data JPA repository over DeletedReplicationEntity. Its JPQL queries mostly select deleted
 * replications whose lifetime overlaps a reporting interval: startedAt is before the interval end
 * (?2) and deletedAt is after the interval start (?1). For an interval from 10:00 to 11:00, a row
 * started at 09:00 and deleted at 10:30 matches, but one deleted at 09:59 does not. The last two
 * queries look up a single row by id under site and ownership conditions. Column aliases in the
 * select lists must match the getter names of the projection interfaces they fill.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.model.projection.VmRepIdSrcDestOrgProjection;
import com.vmware.h4.cloud.model.projection.VmRepIdSrcSiteDestOrgVmVappNameProjection;
import com.vmware.h4.common.replication.BaseDeletedReplicationRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface DeletedReplicationRepository extends BaseDeletedReplicationRepository<DeletedReplicationEntity> {

   /**
    * Returns every non-migration replication that overlaps the interval, with VM, vApp, site and
    * org names, for any org.
    */
   @Query("select r.id as id, r.vmName as vmName, r.vmId as vmId, " +
         "r.vappName as vappName, r.vAppId as vappId, " +
         "r.sourceSite as sourceSite, r.sourceOrg as sourceOrg, " +
         "r.destinationSite as destinationSite, r.destinationOrg as destinationOrg, " +
         "r.startedAt as startTime, " +
         "r.managerReplicationId as managerReplicationId from DeletedReplicationEntity r " +
         "where r.isMigration = FALSE and " +
         "r.startedAt < ?2 and r.deletedAt > ?1")
   List<VmRepIdSrcSiteDestOrgVmVappNameProjection> findAllRepIdsAndVmVappNameAndSourceSite(Date intervalStart, Date intervalEnd);

   /**
    * Keeps non-migration rows whose destination org equals the org case-insensitively, or whose
    * source org does when isToVcenter is set. When checkOwner is true, the owner must equal
    * "destinationOrg@destinationSite" or "sourceOrg@sourceSite", ignoring case. For example,
    * destinationOrg "Acme" at site "s1" accepts owner "ACME@S1".
    */
   @Query("select r.id as id, r.vmName as vmName, r.vmId as vmId, " +
         "r.vappName as vappName, r.vAppId as vappId, " +
         "r.sourceSite as sourceSite, r.sourceOrg as sourceOrg, " +
         "r.destinationSite as destinationSite, r.destinationOrg as destinationOrg, " +
         "r.startedAt as startTime, " +
         "r.managerReplicationId as managerReplicationId from DeletedReplicationEntity r " +
         "where r.isMigration = FALSE and " +
         "r.startedAt < ?2 and r.deletedAt > ?1 and " +
         "(lower(r.destinationOrg) = lower( ?3 ) or (r.isToVcenter = TRUE and lower(r.sourceOrg) = lower( ?3 ))) and " +
         "(FALSE = ?4 or lower(r.owner) = lower(concat(r.destinationOrg, '@', r.destinationSite)) "
         + "or lower(r.owner) = lower(concat(r.sourceOrg, '@', r.sourceSite)))")
   List<VmRepIdSrcSiteDestOrgVmVappNameProjection> findAllRepIdsAndVmVappNameAndSourceSiteByDestinationOrg(
         Date intervalStart, Date intervalEnd, String org, boolean checkOwner);

   /**
    * Applies the same org and owner filter, but also includes migrations. The source-org match for
    * rows sent to vCenter applies only when includeToVcenter is true.
    */
   @Query("select r.id as id, r.sourceOrg as sourceOrg, r.destinationOrg as destinationOrg, " +
         "r.startedAt as startTime, " +
         "r.managerReplicationId as managerReplicationId from DeletedReplicationEntity r " +
         "where r.startedAt < ?2 and r.deletedAt > ?1 and " +
         "(lower(r.destinationOrg) = lower( ?3 ) or (TRUE = ?5 and r.isToVcenter = TRUE and lower(r.sourceOrg) = lower( ?3 ))) and " +
         "(FALSE = ?4 or lower(r.owner) = lower(concat(r.destinationOrg, '@', r.destinationSite)) "
         + "or lower(r.owner) = lower(concat(r.sourceOrg, '@', r.sourceSite)))")
   List<VmRepIdSrcDestOrgProjection> findAllRepIdsAndSourceOrgByDestinationOrg(
         Date intervalStart, Date intervalEnd, String org, boolean checkOwner, boolean includeToVcenter);

   /**
    * With includeAll true, every overlapping row is returned. With it false, rows that have no
    * destination org are dropped.
    */
   @Query("select r.id as id, r.sourceOrg as sourceOrg, r.destinationOrg as destinationOrg, "
         + "r.startedAt as startTime, "
         + "r.managerReplicationId as managerReplicationId from DeletedReplicationEntity r "
         + "where r.startedAt < ?2 and r.deletedAt > ?1 and "
         + "(TRUE = ?3 or r.destinationOrg is not null)")
   List<VmRepIdSrcDestOrgProjection> findAllRepIdsStoppedInInterval(
         Date intervalStart, Date intervalEnd, boolean includeAll);

   /**
    * Only the stored owner is lowercased, so the caller must pass the owner argument already
    * lowercased. An owner stored as "Org@Site" matches "org@site" but never "Org@Site". The site
    * may be either the source or the destination.
    */
   @Query("select r from DeletedReplicationEntity r where r.id = ?1 and "
         + "(r.sourceSite = ?2 or r.destinationSite = ?2) and "
         + "lower(r.owner) = ?3")
   Optional<DeletedReplicationEntity> findByIdAndAnySiteAndOwner(
         String repId, String siteUuid, String owner);

   /**
    * When includeAll is true, only the id and source site must match. Otherwise the source org
    * must match case-insensitively, and the owner must equal "destinationOrg@destinationSite",
    * ignoring case.
    */
   @Query("select r from DeletedReplicationEntity r where r.id = ?1 and "
         + "r.sourceSite = ?2 and ((lower(r.sourceOrg) = lower( ?3 ) and "
         + "lower(r.owner) = lower(concat(r.destinationOrg, '@', r.destinationSite))) or TRUE = ?4)")
   Optional<DeletedReplicationEntity> findByIdAndSourceSiteAndSourceOrg(
         String repId, String siteUuid, String org, boolean includeAll);
}
