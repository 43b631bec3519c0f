/*
 * Spring Data repository for VAppReplicationEntity, keyed by its String id, with hand-written JPQL
 * queries. Most lookups add an owner check that compares case-insensitively and is skipped when
 * the trailing anyOwner flag is true. Other queries return single fields, embedded values or
 * projections instead of whole entities, and one runs a bulk update of lastUpdated.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.model.projection.CatItemIdTemplateIdSiteProjection;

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
 * JpaSpecificationExecutor adds lookups driven by criteria specifications on top of the basic CRUD
 * methods.
 */
public interface VAppReplicationRepository extends JpaRepository<VAppReplicationEntity, String>, JpaSpecificationExecutor<VAppReplicationEntity> {

    /**
     * Owner filter example: an argument of "Org1" matches a stored "org1". With anyOwner true, any
     * owner matches. Returns null when no row matches.
     */
    @Query("select r from VAppReplicationEntity r"
            + " where r.id = ?1 and (lower(r.owner) = lower( ?2 ) or TRUE = ?3)")
    VAppReplicationEntity findByIdAndOwner(String id, String owner, boolean anyOwner);

    @Query("select r from VAppReplicationEntity r"
            + " where r.sourceVAppInfo.vAppId = ?1 and r.sourceVAppInfo.source.site = ?2 and (lower(r.owner) = lower( ?3 ) or TRUE = ?4)")
    VAppReplicationEntity findBySourceVApp(String vAppSourceId, String site, String owner, boolean anyOwner);

    @Query("select r from VAppReplicationEntity r"
            + " where r.id = ?1 and r.sourceVAppInfo.source.site = ?2 and (lower(r.owner) = lower( ?3 ) or TRUE = ?4)")
    VAppReplicationEntity findBySourceSite(String id, String site, String owner, boolean anyOwner);

    /**
     * Unless anyOwner is true, the source org must match and the owner must equal
     * destinationOrg@destinationSite, ignoring case. Example: destinationOrg "org2" at site
     * "siteB" requires an owner of "org2@siteB".
     */
    @Query("select r from VAppReplicationEntity r"
            + " where r.id = ?1 and r.sourceVAppInfo.source.site = ?2"
            + " and ((lower(r.sourceVAppInfo.sourceOrg) = lower( ?3 )"
                + " and lower(r.owner) = lower(concat(r.destinationVAppInfo.destinationOrg, '@', r.destinationVAppInfo.destination.site))"
            + ") or TRUE = ?4)")
    VAppReplicationEntity findByIdAndSourceSiteAndSourceOrg(String id, String site, String sourceOrg, boolean anyOwner);

    /**
     * The site may be either the source or the destination site. The owner check has no bypass
     * here.
     */
    @Query("select r from VAppReplicationEntity r where r.id = ?1 and (r.sourceVAppInfo.source.site = ?2 or r.destinationVAppInfo.destination.site = ?2)"
            + "and lower(r.owner) = lower( ?3 )")
    VAppReplicationEntity findByIdAndAnySiteAndOwner(String id, String site, String owner);

    /**
     * Each destination VDC id appears once however many replications use it.
     */
    @Query("select distinct r.destinationVAppInfo.destinationVdcId from VAppReplicationEntity r where r.destinationVAppInfo.destination.site = ?1")
    Set<UUID> allDestinationVdcIdsBySite(String site);

    /**
     * Bulk update that does not go through entities: already loaded instances keep their old
     * lastUpdated, and the version is neither checked nor raised. Returns the number of rows
     * changed, 0 for an unknown id, and needs an active transaction.
     */
    @Modifying
    @Query("update VAppReplicationEntity r set r.lastUpdated = ?1 where r.id = ?2")
    int renewLastUpdate(Date date, String id);

    @Query("select r.vAppDescriptor.name from VAppReplicationEntity r where r.id = ?1")
    String findVappName(String id);

    @Query("select r.destinationVAppInfo.recoveredVAppId from VAppReplicationEntity r where r.id = ?1")
    String findRecoveredVappIdByReplicationId(String id);

    @Query("select r.sourceVAppInfo from VAppReplicationEntity r where r.id = ?1")
    SourceVAppInfoEntity findSourceInfo(String id);

    /**
     * Filters on the source's typeid and returns only the embedded source data.
     */
    @Query("select r.sourceVAppInfo from VAppReplicationEntity r where r.sourceVAppInfo.source.typeid = ?1")
    List<SourceVAppInfoEntity> findAllSourceInfos(String typeId);

    /**
     * True when the source site entity is a VcSiteEntity. Empty when no replication has this id.
     */
    @Query("select type(r.sourceVAppInfo.source) = VcSiteEntity from VAppReplicationEntity r where r.id = ?1")
    Optional<Boolean> isFromVcenterReplication(String id);

    @Query("select type(r.destinationVAppInfo.destination) = VcSiteEntity from VAppReplicationEntity r where r.id = ?1")
    Optional<Boolean> isToVcenterReplication(String id);

    /**
     * Compares with the name stored by the enum mapping.
     */
    @Query("select r.id from VAppReplicationEntity r where r.dataEngine = 'H4DM'")
    Set<String> findAllVappDataMoverReplicationIds();

    @Query("select r.dataEngine from VAppReplicationEntity r where r.id = ?1")
    Optional<DataEngine> getDataEngineById(String replicationId);

    /**
     * Newest replication start first, with rows lacking a start time last. Rows without a
     * destination catalog item id are skipped.
     */
    @Query("select r.destinationVAppInfo.destinationCatalogItemId from VAppReplicationEntity r"
            + " where r.sourceVAppInfo.source.site = ?1 and r.vAppDescriptor.sourceCatalogItemId = ?2"
            + " and (lower(r.owner) = lower( ?3 ) or TRUE = ?4)"
            + " and r.destinationVAppInfo.destinationCatalogItemId is not null"
            + " order by r.replicationStartTime desc nulls last")
    List<String> findDestCatItemIdBySourceSiteAndSourceCatItemId(String siteId,
                                                                 String srcCatalogItemId,
                                                                 String owner,
                                                                 boolean anyOwner);

    /**
     * Same filter and order as the query above, returning the destination catalog id instead.
     */
    @Query("select r.destinationVAppInfo.catalogId from VAppReplicationEntity r"
        + " where r.sourceVAppInfo.source.site = ?1 and r.vAppDescriptor.sourceCatalogItemId = ?2"
            + " and (lower(r.owner) = lower( ?3 ) or TRUE = ?4)"
        + " and r.destinationVAppInfo.catalogId is not null"
        + " order by r.replicationStartTime desc nulls last")
    List<String> findDestCatalogIdBySourceSiteAndSourceCatItemId(String site,
                                                                 String sourceCatalogItemId,
                                                                 String owner,
                                                                 boolean anyOwner);

    /**
     * The aliases site, catalogItemId and templateId fill the projection's values. Only template
     * sources of type 'vcloud' are included, and the site is compared ignoring case.
     */
    @Query("select distinct r.sourceVAppInfo.source.site as site, r.vAppDescriptor.sourceCatalogItemId as catalogItemId, r.sourceVAppInfo.vAppId as templateId from VAppReplicationEntity r"
            + " where r.sourceVAppInfo.source.typeid = 'vcloud'"
            + " and r.sourceVAppInfo.isTemplate = TRUE"
            + " and lower(r.sourceVAppInfo.source.site) = lower( ?1 )")
    List<CatItemIdTemplateIdSiteProjection> findAllSrcTemplateIdsSrcCatItemIdsSrcSites(String site);

    /**
     * Counterpart of the template query for non-template source vApps.
     */
    @Query("select distinct r.sourceVAppInfo.vAppId from VAppReplicationEntity r"
            + " where r.sourceVAppInfo.source.typeid = 'vcloud'"
            + " and r.sourceVAppInfo.isTemplate = FALSE"
            + " and lower(r.sourceVAppInfo.source.site) = lower( ?1 )")
    Set<String> findAllSourceVappIdsBySite(String sourceSiteId);
}
