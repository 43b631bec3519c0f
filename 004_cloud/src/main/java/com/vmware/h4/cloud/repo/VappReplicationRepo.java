/*
 * Persists and queries vApp replication records and returns each one as a VappReplication model
 * built from its JPA entity. Single-record updates load the entity by id inside a transaction and
 * throw VAppReplicationNotFoundException when it is absent. They then change the managed entity,
 * and the change is written at commit. List queries start from an owner filter or an always-true
 * base, AND in one Criteria specification per supplied query field, translate API sort names to
 * entity property paths, and page the result through PagingUtil. Network settings are read by
 * merging stored overrides with generated defaults for each failover type. They are written after
 * validation, first at vApp level and then per VM.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.OrgVdcNetwork;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.VAppNetworkMapping;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings.FailoverNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SourceInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.DestinationVAppInfoEntity;
import com.vmware.h4.cloud.model.SourceVAppInfoEntity;
import com.vmware.h4.cloud.model.TemplateSettingsEntity;
import com.vmware.h4.cloud.model.VAppDescriptorEntity;
import com.vmware.h4.cloud.model.VAppNetworkSettingsEntity;
import com.vmware.h4.cloud.model.VAppNetworkSettingsEntity.FailoverType;
import com.vmware.h4.cloud.model.VAppReplicationEntity;
import com.vmware.h4.cloud.model.VAppReplicationRepository;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmGuestCustomizationEntity;
import com.vmware.h4.cloud.model.VmNetworkSettingsEntity;
import com.vmware.h4.cloud.model.VmReplication.ReplicationType;
import com.vmware.h4.cloud.model.VmReplicationEntity;
import com.vmware.h4.cloud.model.projection.CatItemIdTemplateIdSiteProjection;
import com.vmware.h4.cloud.peer.AbstractSiteEntity;
import com.vmware.h4.cloud.peer.AbstractSiteRepository;
import com.vmware.h4.cloud.service.DataEngineService;
import com.vmware.h4.cloud.util.NetworkingUtil;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.SiteNotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring repository-layer component wrapping the Spring Data VAppReplicationRepository. Every
 * method that changes data is a read-write transaction, and the lookups are marked read-only.
 */
@Repository
public class VappReplicationRepo {

  private static final Logger log = LoggerFactory.getLogger(VappReplicationRepo.class);

  /**
   * Always-true specification: a conjunction with no restrictions matches every row. It is a
   * neutral starting point for admin queries, and further specifications are ANDed onto it.
   */
  public static final Specification<VAppReplicationEntity> SPEC_TRUE = (root, query, builder) -> builder.and();

  /**
   * Fallback ordering used when the query carries no sort: most recently updated first.
   */
  protected static final Sort DEFAULT_SORT = Sort.by(Direction.DESC, "lastUpdated");

  /**
   * Spring Data repository holding the JPA queries; every lookup, save and delete in this class
   * goes through it.
   */
  @Autowired
  private VAppReplicationRepository repo;

  /**
   * Site lookup used by add to resolve the source and destination site ids into entities before
   * anything is built.
   */
  @Autowired
  private AbstractSiteRepository siteRepo;

  /**
   * Turns limit, offset and sort into a pageable request, and converts the returned page of
   * entities into a QueryResult.
   */
  @Autowired
  private PagingUtil pagingUtil;

  /**
   * An empty result from the repository means no such replication, and it is reported as
   * VAppReplicationNotFoundException rather than as false.
   */
  @Transactional(readOnly = true)
  public boolean isFromVcenterReplication(String replicationId) {
    return repo.isFromVcenterReplication(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));
  }

  /**
   * Same contract as isFromVcenterReplication, for the destination side.
   */
  @Transactional(readOnly = true)
  public boolean isToVcenterReplication(String replicationId) {
    return repo.isToVcenterReplication(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));
  }

  /**
   * Stores the id of the vApp produced by a recovery on the destination info and returns the
   * updated model.
   */
  @Transactional
  public VappReplication updateRecoveredVAppId(String replicationId, String recoveredVAppId) {
    VAppReplicationEntity vAppReplication = repo.findById(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

    // The entity is managed by the persistence context inside this transaction, so the setter
    // alone is enough. JPA dirty checking writes the change at commit without a call to save.
    vAppReplication.getDestinationVAppInfoEntity().setRecoveredVAppId(recoveredVAppId);
    return vAppReplication.toVappReplication();
  }

  /**
   * Writes the same given string to both the descriptor name and the source info's vApp id. Like
   * the other update methods it relies on dirty checking and returns nothing.
   */
  @Transactional
  public void updateVAppName(String replicationId, String vAppName) {
    VAppReplicationEntity vAppReplication = repo.findById(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

    vAppReplication.getvAppDescriptorEntity()
        .setName(vAppName);
    vAppReplication.getSourceVAppInfoEntity()
        .setVAppId(vAppName);
  }

  /**
   * Records the rt vApp id on the destination info; byRtVAppId filters on this same property.
   */
  @Transactional
  public void updateRtVApp(String replicationId, String rtVAppId) {
    VAppReplicationEntity vAppReplication = repo.findById(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

    vAppReplication.getDestinationVAppInfoEntity()
        .setRtVAppId(rtVAppId);
  }

  /**
   * Records where a recovered vApp template landed: template id, catalog id and name, and
   * destination catalog item. For each VM replication it also records the recovered VM template id
   * and moref. Precondition: vmTemplatesRecoveredIds holds an entry for every VM replication id of
   * this vApp, each a list with the template id at index 0 and the moref at index 1.
   */
  @Transactional
  public VappReplication updateRecoveredVAppTemplateInfo(String replicationId, String recoveredVAppTemplateId,
      String catalogId, String catalogName, String destinationCatalogItem,
      Map<String, List<String>> vmTemplatesRecoveredIds) {
    VAppReplicationEntity vAppReplication = repo.findById(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

    vAppReplication.getDestinationVAppInfoEntity()
        .setRecoveredVAppTemplateId(recoveredVAppTemplateId);
    vAppReplication.getDestinationVAppInfoEntity()
        .setCatalogId(catalogId);
    vAppReplication.getDestinationVAppInfoEntity()
        .setCatalogName(catalogName);
    vAppReplication.getDestinationVAppInfoEntity()
                   .setDestinationCatalogItemId(destinationCatalogItem);

    Set<VmReplicationEntity> vmReplications = vAppReplication.getVmReplications();
    for (VmReplicationEntity vmReplication : vmReplications) {
      // The map is keyed by VM replication id, not VM id. For example, an entry "rep-1" ->
      // ["tmpl-7", "vm-42"] sets template id tmpl-7 and moref vm-42 on VM replication rep-1.
      List<String> templateIdMoIdPair = vmTemplatesRecoveredIds.get(vmReplication.getId());
      vmReplication.setRecoveredVmTemplateId(templateIdMoIdPair.get(0));
      vmReplication.setRecoveredVmTemplateMoref(templateIdMoIdPair.get(1));
    }

    return vAppReplication.toVappReplication();
  }

  /**
   * Reads only the destination's recovered template id and returns the stored value as is. An
   * unknown replication id throws VAppReplicationNotFoundException.
   */
  @Transactional(readOnly = true)
  public String findRecoveredVappTemplateId(String replicationId) {
    return repo.findById(replicationId)
               .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId))
               .getDestinationVAppInfoEntity()
               .getRecoveredVAppTemplateId();
  }

  /**
   * Transfers ownership of the vApp replication and returns the updated model.
   */
  @Transactional
  public VappReplication chown(String replicationId, String owner) {
    VAppReplicationEntity entity = repo.findById(replicationId)
                                       .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));
    entity.setOwner(owner);
    // Each VM replication has its own owner field, and every one is set to the new owner so that
    // the vApp and its VMs agree.
    entity.getVmReplications()
          .forEach(r -> r.setOwner(owner));

    return entity.toVappReplication();
  }

  @Transactional(readOnly = true)
  public boolean isDmBasedReplication(String replicationId) {
    // A missing replication and a missing data engine both give false rather than an exception;
    // only H4DM counts as true.
    return repo.getDataEngineById(replicationId)
               .map(de -> DataEngine.H4DM == de)
               .orElse(false);
  }

  /**
   * Raw data-engine lookup; it is empty when the repository finds nothing for the id.
   */
  @Transactional(readOnly = true)
  public Optional<DataEngine> getDataEngine(String replicationId) {
    return repo.getDataEngineById(replicationId);
  }

  // Replications of the owner where the given on-premise site is either the source or the destination
  @Transactional(readOnly = true)
  public QueryResult<VappReplication> replicationsVcPeer(String onpremSite, String owner, VappReplicationQuery query) {
    // Non-admin base, so rows are always restricted to the given owner whatever the query says.
    Specification<VAppReplicationEntity> specs = baseSpecification(owner, false);

    // The site filter is an OR: a replication matches when the on-prem site is its source or its
    // destination.
    specs = specs.and((root, _query, builder) -> builder.or(bySourceSitePredicate(root, builder, onpremSite),
        byDestinationSitePredicate(root, builder, onpremSite)));

    // isAdmin is false here, so query.owner is ignored while the other query fields still narrow
    // the result.
    specs = applyQueryFilters(specs, false, query);

    // A caller-supplied sort replaces DEFAULT_SORT entirely; its fields are translated by
    // orderFields.
    Sort sort = query.sort.map(fields -> Sort.by(orderFields(fields))).orElse(DEFAULT_SORT);
    // Paging happens in the database query. process then maps each entity to the API model and
    // uses the same limit and offset for the result.
    return pagingUtil.process(repo.findAll(specs, pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
                              query.limit, query.offset, r -> r.toVappReplication());
  }

  /**
   * Lists replications as seen from a peer site. Admin peers get every row, narrowed by the query
   * filters including query.owner. Non-admin peers are limited further by the two conditions
   * below.
   */
  @Transactional(readOnly = true)
  public QueryResult<VappReplication> replicationsPeer(boolean isPeerAdmin, VappReplicationQuery query) {
    // Starts from SPEC_TRUE, and the non-admin restrictions are ANDed on after the query filters.
    Specification<VAppReplicationEntity> specs = baseSpecification(null, true);
    specs = applyQueryFilters(specs, isPeerAdmin, query);

    // query.sourceOrg must be present for non-admin calls, because Optional.get throws
    // NoSuchElementException on an empty value. The exact source-org match narrows further than
    // the substring match that applyQueryFilters adds. Example: owner "Org1@SiteB" with
    // destinationOrg "org1" and site "siteB" passes, because both sides lowercase to "org1@siteb".
    if (!isPeerAdmin) {
      // Only replications whose owner is "<destinationOrg>@<destinationSite>" (case-insensitive)
      specs = specs.and((root, _query, builder) -> builder
          .equal(builder.lower(root.get("owner")),
              builder.lower(
                  builder.concat(
                      builder.concat(root.get("destinationVAppInfo").get("destinationOrg"), "@"),
                      root.get("destinationVAppInfo").get("destination").get("site")))));

      // Source org must match the queried source org exactly (case-insensitive)
      specs = specs.and((root, _query, builder) -> builder
          .equal(builder.lower(root.get("sourceVAppInfo").get("sourceOrg")), query.sourceOrg.get().toLowerCase()));
    }

    // Same sort resolution as the other listing methods.
    Sort sort = query.sort.map(fields -> Sort.by(orderFields(fields))).orElse(DEFAULT_SORT);

    return pagingUtil.process(repo.findAll(specs, pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
                              query.limit, query.offset, r -> r.toVappReplication());
  }

  /**
   * Tenant or admin listing: non-admins see only their own rows, and admins see all rows unless
   * query.owner narrows them.
   */
  @Transactional(readOnly = true)
  public QueryResult<VappReplication> replications(String owner, boolean isAdmin, VappReplicationQuery query) {
    Sort sort = query.sort.map(fields -> Sort.by(orderFields(fields))).orElse(DEFAULT_SORT);

    // The base is built first and the query filters are ANDed onto it, so a filter can only narrow
    // the base, never widen it.
    Specification<VAppReplicationEntity> filters = baseSpecification(owner, isAdmin);
    filters = applyQueryFilters(filters, isAdmin, query);

    return pagingUtil.process(repo.findAll(filters, pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
                              query.limit, query.offset, r -> r.toVappReplication());
  }

  /**
   * Maps API sort field names to entity property paths and keeps the caller's order, so the first
   * entry is the primary sort key. Example: [vappName DESC, sourceSite ASC] becomes
   * vAppDescriptor.name DESC, then sourceVAppInfo.source.site ASC.
   */
  private List<Order> orderFields(List<SortingInfo> sorting) {
    List<Order> result = new ArrayList<>();
    for (SortingInfo info : sorting) {
      switch (info.field) {
        case "sourceSite":
          // Direction.fromString matches the enum name ignoring case, so ASC and DESC map
          // directly. Any other name throws IllegalArgumentException.
          result.add(new Order(Direction.fromString(info.direction.name()), "sourceVAppInfo.source.site"));
          break;
        case "sourceVdcName":
          result.add(new Order(Direction.fromString(info.direction.name()), "sourceVAppInfo.sourceVdcName"));
          break;
        case "sourceOrg":
          result.add(new Order(Direction.fromString(info.direction.name()), "sourceVAppInfo.sourceOrg"));
          break;
        case "site":
          result.add(new Order(Direction.fromString(info.direction.name()), "destinationVAppInfo.destination.site"));
          break;
        case "destinationVdcName":
          result.add(
              new Order(Direction.fromString(info.direction.name()), "destinationVAppInfo.destinationVdcName"));
          break;
        case "destinationOrg":
          result.add(new Order(Direction.fromString(info.direction.name()), "destinationVAppInfo.destinationOrg"));
          break;
        case "vappName":
          result.add(new Order(Direction.fromString(info.direction.name()), "vAppDescriptor.name"));
          break;
        case "sourceCatalogName":
          result.add(new Order(Direction.fromString(info.direction.name()), "sourceVAppInfo.sourceCatalogName"));
          break;
        default:
          // Names not listed above are passed through unchanged as entity property paths, for
          // example "lastUpdated".
          result.add(new Order(Direction.fromString(info.direction.name()), info.field));
          break;
      }
    }

    return result;
  }

  /**
   * Admins start unrestricted. Everyone else is limited to rows whose owner equals the given owner
   * ignoring case, so owner must be non-null when isAdmin is false.
   */
  Specification<VAppReplicationEntity> baseSpecification(String owner, boolean isAdmin) {
    return isAdmin ? SPEC_TRUE : byOwner(owner);
  }

  /**
   * ANDs one specification onto specs for each supplied filter and returns the combination.
   * Specification.and builds a new composed specification, so the caller's spec is left as it was.
   */
  private Specification<VAppReplicationEntity> applyQueryFilters(Specification<VAppReplicationEntity> specs,
                                                          boolean isAdmin,
                                                          VappReplicationQuery query) {

    // query.owner is honored only for admins; for other callers the base spec already pins the
    // owner.
    if (isAdmin && ObjectUtil.isNotBlank(query.owner)) {
      specs = specs.and(byOwner(query.owner.get()));
    }

    // query.site is matched exactly against the destination site, not the source site.
    if (ObjectUtil.isNotBlank(query.site)) {
      specs = specs.and(byDestinationSite(query.site.get()));
    }

    if (ObjectUtil.isNotBlank(query.vappName)) {
      specs = specs.and(byVappName(query.vappName.get()));
    }

    if (ObjectUtil.isNotBlank(query.sourceSite)) {
      specs = specs.and(bySourceSite(query.sourceSite.get()));
    }

    if (query.sourceSiteType.isPresent()) {
      // SiteType.vcenter maps to "vcenter" and any other value to "vcloud". The result is compared
      // exactly with the source site's typeid.
      specs = specs.and(bySourceSiteType(query.sourceSiteType.get() == SiteType.vcenter ? "vcenter" : "vcloud"));
    }

    if (ObjectUtil.isNotBlank(query.sourceOrg)) {
      specs = specs.and(bySourceOrg(query.sourceOrg.get()));
    }

    if (ObjectUtil.isNotBlank(query.sourceVdcId)) {
      String sourceVdcId = query.sourceVdcId.get();
      // The id must be a UUID string; UUID.fromString throws IllegalArgumentException on a
      // malformed value such as "abc".
      UUID sourceVdcUuid = UUID.fromString(sourceVdcId);
      specs = specs.and(bySourceVdcId(sourceVdcUuid));
    }

    if (ObjectUtil.isNotBlank(query.sourceVdcName)) {
      specs = specs.and(bySourceVdcName(query.sourceVdcName.get()));
    }

    if (ObjectUtil.isNotBlank(query.vappId)) {
      specs = specs.and(bySourceVappId(query.vappId.get()));
    }

    if (ObjectUtil.isNotBlank(query.destinationOrg)) {
      specs = specs.and(byDestinationOrg(query.destinationOrg.get()));
    }

    if (ObjectUtil.isNotBlank(query.destinationVdcId)) {
      String destVdcId = query.destinationVdcId.get();
      UUID destVdcUuid = UUID.fromString(destVdcId);
      specs = specs.and(byDestinationVdcId(destVdcUuid));
    }

    if (ObjectUtil.isNotBlank(query.destinationVdcName)) {
      specs = specs.and(byDestinationVdcName(query.destinationVdcName.get()));
    }

    if (query.destinationSiteType.isPresent()) {
      specs =
          specs.and(byDestinationSiteType(query.destinationSiteType.get() == SiteType.vcenter ? "vcenter" : "vcloud"));
    }

    if (ObjectUtil.isNotBlank(query.recoveredVappId)) {
      specs = specs.and(byRecoveredVappId(query.recoveredVappId.get()));
    }

    // isMigration true keeps only migrations, and false keeps only non-migrations.
    if (query.isMigration.isPresent()) {
      specs = specs.and(byReplicationType(query.isMigration.get()));
    }

    // The bounds are epoch milliseconds and both are inclusive. Used together they select a closed
    // range: after=1000 with before=2000 keeps rows updated between those instants, ends included.
    if (query.lastUpdatedBefore.isPresent()) {
      specs = specs.and(byLastUpdatedBefore(query.lastUpdatedBefore.get()));
    }

    if (query.lastUpdatedAfter.isPresent()) {
      specs = specs.and(byLastUpdatedAfter(query.lastUpdatedAfter.get()));
    }

    if (query.ids.isPresent()) {
      specs = specs.and(byIds(query.ids.get()));
    }

    // The filter is added only when mapping through DataEngineService.fromString gives a non-null
    // result, because Optional.map turns a null result into an empty Optional.
    if (query.dataEngine.map(DataEngineService::fromString).isPresent()) {
      specs = specs.and(byDataEngine(DataEngineService.fromStringOpt(query.dataEngine)));
    }

    // Selects by the source vApp's template flag, which add stores as false when the caller leaves
    // it null.
    if (query.isTemplate.isPresent()) {
      specs = specs.and(byVAppType(query.isTemplate.get()));
    }

    // Unlike the string filters above, only presence is checked from here on, so an empty string
    // still adds a filter. For sourceCatalogName "" the pattern becomes "%%", which matches every
    // non-null catalog name.
    if (query.sourceCatalogId.isPresent()){
      specs = specs.and(bySourceCatalogId(query.sourceCatalogId.get()));
    }

    if(query.sourceCatalogName.isPresent()){
      specs = specs.and(bySourceCatalogName(query.sourceCatalogName.get()));
    }

    // See byUsesRtVmOnly for what true and false select.
    if (query.usesRtVmOnly.isPresent()) {
      specs = specs.and(byUsesRtVmOnly(query.usesRtVmOnly.get()));
    }

    if (query.rtVAppId.isPresent()) {
      specs = specs.and(byRtVAppId(query.rtVAppId.get()));
    }

    return specs;
  }

  /**
   * Unscoped lookup by id, with no owner or site check.
   */
  @Transactional(readOnly = true)
  public Optional<VappReplication> findById(String replicationId) {
    // toVAppReplication returns a non-empty Optional for any non-null entity, so the result is
    // empty only when the id is unknown.
    return repo.findById(replicationId).flatMap(r -> toVAppReplication(r));
  }

  /**
   * Owner-scoped variant: the repository query takes owner and isAdmin, and a null result from it
   * becomes an empty Optional.
   */
  @Transactional(readOnly = true)
  public Optional<VappReplication> findById(String replicationId, String owner, boolean isAdmin) {
    return toVAppReplication(repo.findByIdAndOwner(replicationId, owner, isAdmin));
  }

  @Transactional(readOnly = true)
  public Optional<VappReplication> findByIdAndSourceSite(String replicationId, String sourceSite, String owner,
                                                         boolean isAdmin) {
    // Same null-to-empty conversion; the source-site, owner and admin constraints are applied by
    // the repository query.
    return toVAppReplication(repo.findBySourceSite(replicationId, sourceSite, owner, isAdmin));
  }

  @Transactional(readOnly = true)
  public Optional<VappReplication> findByIdAndSourceSiteAndSourceOrg(String replicationId, String sourceSite,
                                                                     String sourceOrg, boolean isAdmin) {
    return toVAppReplication(repo.findByIdAndSourceSiteAndSourceOrg(replicationId, sourceSite, sourceOrg, isAdmin));
  }

  @Transactional(readOnly = true)
  public Optional<VappReplication> findByIdAndAnySiteAndOwner(String replicationId, String site, String owner) {
    return toVAppReplication(repo.findByIdAndAnySiteAndOwner(replicationId, site, owner));
  }

  @Transactional(readOnly = true)
  public String findVappName(String replicationId) {
    return repo.findVappName(replicationId);
  }

  @Transactional(readOnly = true)
  public String findRecoveredVappId(String replicationId) {
    return repo.findRecoveredVappIdByReplicationId(replicationId);
  }

  @Transactional(readOnly = true)
  public Optional<VappReplication> findBySourceVApp(String vAppId, String sourceSite, String owner, boolean isAdmin) {
    return toVAppReplication(repo.findBySourceVApp(vAppId, sourceSite, owner, isAdmin));
  }

  @Transactional(readOnly = true)
  public List<String> findDestCatItemIdBySourceSiteAndSourceCatItemId(String site, String catalogItemId, String owner,
      boolean isAdmin) {
    return repo.findDestCatItemIdBySourceSiteAndSourceCatItemId(site, catalogItemId, owner, isAdmin);
  }
  
  @Transactional(readOnly = true)
  public List<String> findDestCatalogIdBySourceSiteAndSourceCatItemId(String site, String sourceCatalogItemId, String owner,
      boolean isAdmin) {
    return repo.findDestCatalogIdBySourceSiteAndSourceCatItemId(site, sourceCatalogItemId, owner, isAdmin);
  }

  /**
   * Maps each source template id for the site to its source catalog item id.
   */
  @Transactional(readOnly = true)
  public Map<String, Optional<String>> allSourceCatItemsAndTemplateIdsBySite(String site) {
    // The value is wrapped in Optional because Collectors.toMap rejects null values, so a template
    // without a catalog item maps to Optional.empty(). Two projections with the same template id
    // make toMap throw IllegalStateException.
    return repo.findAllSrcTemplateIdsSrcCatItemIdsSrcSites(site).stream()
        .collect(Collectors.toMap(CatItemIdTemplateIdSiteProjection::getTemplateId,
            proj -> Optional.ofNullable(proj.getCatalogItemId())));
  }

  /**
   * Creates and persists a new replication with its source info, destination info and vApp
   * descriptor, and returns the saved model.
   */
  @Transactional
  public VappReplication add(final String id, final String owner, final boolean isAdmin, final SourceInfo sourceInfo,
      final DestinationInfo destinationInfo, final VappDescriptor descriptor, boolean isMigration,
      final List<NetworkInfo> destOrgVdcNetworks,
      final DataEngine dataEngine) {

    // Both sites must already exist. A missing one throws SiteNotFoundException before any entity
    // is built or saved.
    final AbstractSiteEntity source =
        siteRepo.findById(sourceInfo.site).orElseThrow(() -> new SiteNotFoundException(sourceInfo.site));
    final AbstractSiteEntity destination = siteRepo.findById(destinationInfo.site)
        .orElseThrow(() -> new SiteNotFoundException(destinationInfo.site));

    // A null isTemplate from the caller is stored as false, so byVAppType always compares against
    // a definite value.
    SourceVAppInfoEntity sourceVAppInfoEntity =
        new SourceVAppInfoEntity(source, sourceInfo.org, sourceInfo.vdcId, sourceInfo.vdcName, sourceInfo.vappId,
            Objects.requireNonNullElse(sourceInfo.isTemplate, false), sourceInfo.sourceCatalogId,
            sourceInfo.sourceCatalogName);
    DestinationVAppInfoEntity destinationVAppInfoEntity =
        new DestinationVAppInfoEntity(destination, destinationInfo.org, destinationInfo.vdcId, destinationInfo.vdcName,
            destinationInfo.recoveredVappId, null, destinationInfo.destinationCatalogItemId, null);
    VAppReplicationEntity entity =
        new VAppReplicationEntity(id, owner, sourceVAppInfoEntity, destinationVAppInfoEntity, null, isMigration,
            dataEngine);

    // Network mappings are resolved here, at creation, from the descriptor against the destination
    // org VDC networks, and the result is passed into the descriptor entity.
    final Map<String, OrgVdcNetwork> autoResolvedMappings =
        NetworkingUtil.autoResolveMappings(descriptor, destOrgVdcNetworks);

    // The descriptor entity is given the parent replication and is then set on it, so both sides
    // of the association refer to each other before save.
    VAppDescriptorEntity vAppDescriptorEntity = new VAppDescriptorEntity(descriptor, autoResolvedMappings, entity);
    entity.setvAppDescriptor(vAppDescriptorEntity);

    // save returns the persisted instance, which need not be the object passed in, so the model is
    // built from the returned entity.
    entity = repo.save(entity);
    log.debug("Persisted vApp replication {}", id);
    return entity.toVappReplication();
  }

  @Transactional(readOnly = true)
  public Set<UUID> allDestinationVdcIdsBySite(String site) {
    return repo.allDestinationVdcIdsBySite(site);
  }

  @Transactional
  public void delete(String replicationId) {
    repo.deleteById(replicationId);
  }

  @Transactional(readOnly = true)
  public Set<String> allVappIdsBySite(String site) {
    return repo.findAllSourceVappIdsBySite(site);
  }

  /**
   * Builds the effective network settings for both failover types. Stored overrides are used where
   * they exist and generated defaults elsewhere, for the vApp as a whole and for each VM.
   */
  @Transactional(readOnly = true)
  public VAppReplicationNetworkSettings getNetworkSettings(String replicationId) {
    VAppReplicationEntity vAppReplicationEntity = repo.findById(replicationId)
        .orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

    // vApp Overrides
    Set<VAppNetworkSettingsEntity> vAppNetworkSettingsEntities = vAppReplicationEntity.getNetworkSettings();
    Map<VAppNetworkSettingsEntity.FailoverType, VAppNetworkSettings> typeToVAppNetworkSettings = new HashMap<>();
    // One entry per stored override, keyed by its failover type. If two overrides share a type,
    // the later one in iteration order replaces the earlier one.
    vAppNetworkSettingsEntities.stream()
        .forEach(entity -> typeToVAppNetworkSettings.put(entity.getType(),
            NetworkingUtil.buildVAppNetworkSettings(vAppReplicationEntity, Optional.of(entity))));
    // Backfill so that each failover type has value
    if (typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER) == null) {
      // Optional.empty() asks NetworkingUtil for settings with no override, so a type without a
      // stored override still gets an entry.
      typeToVAppNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER,
          NetworkingUtil.buildVAppNetworkSettings(vAppReplicationEntity, Optional.empty()));
    }
    if (typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST) == null) {
      typeToVAppNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST,
          NetworkingUtil.buildVAppNetworkSettings(vAppReplicationEntity, Optional.empty()));
    }

    // VM Overrides
    Map<VAppNetworkSettingsEntity.FailoverType, Map<String, VmNetworkSettings>> typeToVmNetworkSettings = new HashMap<>();
    // Both inner maps are created up front because the loop below looks them up by type and puts
    // into them directly. Only these two types have a map.
    typeToVmNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER, new HashMap<>());
    typeToVmNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST, new HashMap<>());

    // The replication type comes from the source and destination info; only whether it is C2C is
    // passed on to shape the VM settings.
    ReplicationType replicationType = VmReplicationEntity.resolveReplicationType(vAppReplicationEntity.getSourceVAppInfoEntity(),
                                                                                 vAppReplicationEntity.getDestinationVAppInfoEntity());
    boolean isC2C = replicationType == ReplicationType.C2C;

    Set<VmReplicationEntity> vmReplicationEntities = vAppReplicationEntity.getVmReplications();
    if (vmReplicationEntities != null) {
      for (VmReplicationEntity vmReplicationEntity : vmReplicationEntities) {
        // A VM replication without a VM id is keyed under "", so several such VMs would share, and
        // overwrite, one entry.
        String vmId = vmReplicationEntity.getVmId() != null ? vmReplicationEntity.getVmId() : "";
        Set<VmNetworkSettingsEntity> vmNetworkSettingsEntities = vmReplicationEntity.getNetworkSettings();
        // Guest customization overrides keyed by failover type; two overrides with the same type
        // make toMap throw IllegalStateException.
        Map<FailoverType, VmGuestCustomizationSettings> typeToGuestCustOverride =
                                                                                vmReplicationEntity.getGuestCustomization()
                                                                                                   .stream()
                                                                                                   .collect(Collectors.toMap(VmGuestCustomizationEntity::getType,
                                                                                                                             VmGuestCustomizationEntity::getSettings));

        // Each stored VM network override goes into the map for its failover type. It is combined
        // with the guest customization override of the same type, if there is one.
        vmNetworkSettingsEntities.stream()
                                 .forEach(networkEntity -> typeToVmNetworkSettings.get(networkEntity.getType())
                                                                                  .put(vmId,
                                                                                       NetworkingUtil.buildVmNetworkSettings(vmReplicationEntity,
                                                                                                                             Optional.of(networkEntity),
                                                                                                                             Optional.ofNullable(typeToGuestCustOverride.get(networkEntity.getType())),
                                                                                                                             isC2C)));
        // Backfill so that each failover type has value
        if (typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER)
                                   .get(vmId) == null) {
          // Default for a VM lacking a FAILOVER network override; it still carries that type's
          // guest customization override when one exists.
          typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER)
                                 .put(vmId,
                                      NetworkingUtil.buildVmNetworkSettings(vmReplicationEntity, Optional.empty(),
                                                                            Optional.ofNullable(typeToGuestCustOverride.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER)),
                                                                            isC2C));
        }
        // Same backfill for FAILOVER_TEST, using that type's guest customization override.
        if (typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)
                                   .get(vmId) == null) {
          typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)
                                 .put(vmId,
                                      NetworkingUtil.buildVmNetworkSettings(vmReplicationEntity, Optional.empty(),
                                                                            Optional.ofNullable(typeToGuestCustOverride.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)),
                                                                            isC2C));
        }
      }
    }

    // Combines the per-type vApp and VM maps into the returned model.
    return buildVAppReplicationNetworkSettings(typeToVAppNetworkSettings, typeToVmNetworkSettings);
  }

  @Transactional(readOnly = true)
  public Set<String> findVappDataMoverReplicationIds() {
    return repo.findAllVappDataMoverReplicationIds();
  }

  /**
   * Wraps the per-type maps into the API model. For each failover type a FailoverNetworkSettings
   * is created when the vApp settings are non-null or at least one VM entry exists; otherwise that
   * side is null. Both VM maps must be non-null, because isEmpty is called on them. Example: null
   * FAILOVER vApp settings with an empty VM map give null failover settings.
   */
  protected static VAppReplicationNetworkSettings buildVAppReplicationNetworkSettings(Map<VAppNetworkSettingsEntity.FailoverType, VAppNetworkSettings> typeToVAppNetworkSettings,
      Map<VAppNetworkSettingsEntity.FailoverType, Map<String, VmNetworkSettings>> typeToVmNetworkSettings) {
    FailoverNetworkSettings failoverNetworkSettings = null;
    VAppNetworkSettings vAppFailoverNetworkSettings =
        typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER);
    Map<String, VmNetworkSettings> vmIdToFailoverNetworkSettings =
        typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER);
    if (vAppFailoverNetworkSettings != null || !vmIdToFailoverNetworkSettings.isEmpty()) {
      failoverNetworkSettings = new FailoverNetworkSettings(vAppFailoverNetworkSettings, vmIdToFailoverNetworkSettings);
    }

    FailoverNetworkSettings failoverTestNetworkSettings = null;
    VAppNetworkSettings vAppFailoverTestNetworkSettings =
        typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST);
    Map<String, VmNetworkSettings> vmIdToFailoverTestNetworkSettings =
        typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST);
    // With null vApp test settings but one VM entry, the test side is still created and carries
    // the null vApp part.
    if (vAppFailoverTestNetworkSettings != null || !vmIdToFailoverTestNetworkSettings.isEmpty()) {
      failoverTestNetworkSettings =
          new FailoverNetworkSettings(vAppFailoverTestNetworkSettings, vmIdToFailoverTestNetworkSettings);
    }

    return new VAppReplicationNetworkSettings(failoverNetworkSettings, failoverTestNetworkSettings);
  }

  /**
   * Replaces the stored overrides. IP formats are checked before the entity is loaded, and
   * mappings are validated before anything changes. Only then are the vApp and VM entities
   * updated.
   */
  @Transactional
  public void updateNetworkSettings(String replicationId,
      VAppReplicationNetworkSettings vAppReplicationNetworkSettings, final List<NetworkInfo> destOrgVdcNetworks,
      final String destVdcNetworkProviderType) {

    // Basic validation for ip address formats
    NetworkingUtil.validateIpAddressSettings(vAppReplicationNetworkSettings);

    log.debug("Updating network settings for vApp replication: {}", replicationId);

    // An unknown id throws VAppReplicationNotFoundException, but only after IP validation has
    // passed.
    VAppReplicationEntity vAppReplicationEntity =
        repo.findById(replicationId).orElseThrow(() -> new VAppReplicationNotFoundException(replicationId));

    // vApp overrides
    // Validate entity network to the vApp network settings
    NetworkingUtil.validateNetworkMappings(vAppReplicationNetworkSettings,
        vAppReplicationEntity.getvAppDescriptorEntity()
            .getNetworks(),
        destOrgVdcNetworks);

    // Update network settings after validation
    vAppReplicationEntity.updateNetworkSettings(
        (vAppReplicationNetworkSettings.failoverSettings != null)
            ? vAppReplicationNetworkSettings.failoverSettings.vAppNetworkSettings
            : null,
        (vAppReplicationNetworkSettings.failoverTestSettings != null)
            ? vAppReplicationNetworkSettings.failoverTestSettings.vAppNetworkSettings
            : null);

    // VM overrides
    Set<VmReplicationEntity> vmReplicationEntities = vAppReplicationEntity.getVmReplications();
    // Each VM replication receives the slice of the request that matches its VM id. The same rule
    // as getNetworkSettings applies: a null VM id is looked up as "".
    if (vmReplicationEntities != null) {
      for (VmReplicationEntity vmReplicationEntity : vmReplicationEntities) {
        String vmId = vmReplicationEntity.getVmId() != null ? vmReplicationEntity.getVmId() : "";
        // asVm projects the vApp-level request onto this VM; a failover type that is absent there
        // is passed on as null below.
        VmReplicationNetworkSettings vmReplicationNetworkSettings = vAppReplicationNetworkSettings.asVm(vmId);

        // Update network settings
        vmReplicationEntity.updateNetworkSettings(
            (vmReplicationNetworkSettings.failoverSettings != null)
                ? vmReplicationNetworkSettings.failoverSettings.vmNetworkSettings
                : null,
            (vmReplicationNetworkSettings.failoverTestSettings != null)
                ? vmReplicationNetworkSettings.failoverTestSettings.vmNetworkSettings
                : null);

        // Validate only when the destination network provider type is known
        if (destVdcNetworkProviderType != null) {
          // VM validation runs after the VM has been updated, so it checks the new settings. An
          // unchecked exception thrown here rolls back the whole transaction under Spring's
          // default rules, including the vApp-level update above.
          NetworkingUtil.validateNetworkSettings(vmReplicationEntity, vAppReplicationEntity,
                                                 destOrgVdcNetworks, destVdcNetworkProviderType);
        }
      }
    }
  }

  /**
   * Applies the same template settings to every VM replication of the vApp.
   */
  @Transactional
  public void updateTemplateSettings(String vAppReplicationId, TemplateSettings templateSettings){
    VAppReplicationEntity vAppReplicationEntity = repo.findById(vAppReplicationId)
                                                        .orElseThrow(() -> new VAppReplicationNotFoundException(vAppReplicationId));

    vAppReplicationEntity.getVmReplications().forEach(vm -> {
      // Each VM gets its own TemplateSettingsEntity built from the request, rather than one
      // instance shared by all VMs.
      vm.setTemplateSettings(new TemplateSettingsEntity(templateSettings));
    });
  }

  /**
   * Builds one mapping per descriptor network from its name, source parent network and destination
   * parent network. A parent is null when its id is null. The id is looked up as a replication id
   * and must exist, since Optional.get throws NoSuchElementException otherwise.
   */
  @Transactional
  public List<VAppNetworkMapping> defaultNetworkMappings(String vappId) {
    return repo.findById(vappId).get().getvAppDescriptorEntity().getNetworks().stream().map(network -> new VAppNetworkMapping(network.getName(),
            network.getParentId() != null ? new OrgVdcNetwork(network.getParentId(), network.getParentName()) : null,
            network.getDestParentId() != null ? new OrgVdcNetwork(network.getDestParentId(), network.getDestParentName()) : null)).collect(Collectors.
            toList());
  }

  /**
   * Null-tolerant converter for repository methods that return either an entity or null.
   */
  private Optional<VappReplication> toVAppReplication(VAppReplicationEntity entity) {
    return entity != null ? Optional.of(entity.toVappReplication()) : Optional.empty();
  }

  /**
   * Public so that specifications can be built outside this class; matches the destination site
   * exactly.
   */
  public static Specification<VAppReplicationEntity> byDestinationSite(String destinationSite) {
    return (root, query, builder) -> byDestinationSitePredicate(root, builder, destinationSite);
  }

  /**
   * Predicate form of the destination-site filter, used by replicationsVcPeer, which needs raw
   * predicates to OR source and destination site.
   */
  protected static Predicate byDestinationSitePredicate(Root<VAppReplicationEntity> root, CriteriaBuilder builder,
      String destinationSite) {
    return builder.equal(root.get("destinationVAppInfo").get("destination").get("site"), destinationSite);
  }

  /**
   * Case-insensitive owner match: both the column and the argument are lowercased, so "Admin@Org"
   * matches a stored "admin@org".
   */
  public static Specification<VAppReplicationEntity> byOwner(String owner) {
    return (root, query, builder) -> builder.equal(builder.lower(root.get("owner")), owner.toLowerCase());
  }

  /**
   * Substring match ignoring case: "web" becomes the pattern "%web%" and matches "MyWebApp".
   */
  protected static Specification<VAppReplicationEntity> byVappName(String vappName) {
    return (root, query, builder) -> builder
        .like(builder.lower(root.get("vAppDescriptor").get("name")), "%" + vappName.toLowerCase() + "%");
  }

  /**
   * Exact, case-sensitive match on the source vApp id.
   */
  protected static Specification<VAppReplicationEntity> bySourceVappId(String vAppId) {
    return (root, query, builder) -> builder.equal(root.get("sourceVAppInfo").get("vAppId"), vAppId);
  }

  protected static Specification<VAppReplicationEntity> bySourceVdcName(String name) {
    return (root, query, builder) -> builder
        .like(builder.lower(root.get("sourceVAppInfo").get("sourceVdcName")), "%" + name.toLowerCase() + "%");
  }

  protected static Specification<VAppReplicationEntity> bySourceVdcId(UUID id) {
    return (root, query, builder) -> builder.equal(root.get("sourceVAppInfo").get("sourceVdcId"), id);
  }

  protected static Specification<VAppReplicationEntity> bySourceSite(String sourceSite) {
    return (root, query, builder) -> bySourceSitePredicate(root, builder, sourceSite);
  }

  /**
   * Exact match on the source site id; paired with byDestinationSitePredicate in
   * replicationsVcPeer.
   */
  protected static Predicate bySourceSitePredicate(Root<VAppReplicationEntity> root, CriteriaBuilder builder,
      String sourceSite) {
    return builder.equal(root.get("sourceVAppInfo").get("source").get("site"), sourceSite);
  }

  /**
   * Compared exactly with the string chosen by applyQueryFilters from the requested SiteType.
   */
  protected static Specification<VAppReplicationEntity> bySourceSiteType(String sourceSiteType) {
    return (root, query, builder) -> builder.equal(root.get("sourceVAppInfo").get("source").get("typeid"),
                                                   sourceSiteType);
  }

  protected static Specification<VAppReplicationEntity> bySourceOrg(String sourceOrg) {
    return (root, query, builder) -> builder
        .like(builder.lower(root.get("sourceVAppInfo").get("sourceOrg")), "%" + sourceOrg.toLowerCase() + "%");
  }

  /**
   * Exact match on the recovered vApp id stored by updateRecoveredVAppId.
   */
  protected static Specification<VAppReplicationEntity> byRecoveredVappId(String vAppId) {
    return (root, query, builder) -> builder.equal(root.get("destinationVAppInfo").get("recoveredVAppId"), vAppId);
  }

  protected static Specification<VAppReplicationEntity> byDestinationVdcName(String name) {
    return (root, query, builder) -> builder
        .like(builder.lower(root.get("destinationVAppInfo").get("destinationVdcName")), "%" + name.toLowerCase() + "%");
  }

  protected static Specification<VAppReplicationEntity> byDestinationSiteType(String destinationSiteType) {
    return (root, query, builder) -> builder
        .equal(root.get("destinationVAppInfo").get("destination").get("typeid"), destinationSiteType);
  }

  protected static Specification<VAppReplicationEntity> byDestinationVdcId(UUID id) {
    return (root, query, builder) -> builder.equal(root.get("destinationVAppInfo").get("destinationVdcId"), id);
  }

  protected static Specification<VAppReplicationEntity> byDestinationOrg(String org) {
    return (root, query, builder) -> builder
        .like(builder.lower(root.get("destinationVAppInfo").get("destinationOrg")), "%" + org.toLowerCase() + "%");
  }

  protected static Specification<VAppReplicationEntity> byReplicationType(boolean isMigration) {
    return (root, query, builder) -> builder.equal(root.get("isMigration"), isMigration);
  }

  protected static Specification<VAppReplicationEntity> byIds(List<String> ids) {
    return (root, query, builder) -> root.get("id").in(ids);
  }

  /**
   * new Date(time) treats time as epoch milliseconds; the bound is inclusive.
   */
  protected static Specification<VAppReplicationEntity> byLastUpdatedBefore(Long time) {
    return (root, query, builder) -> builder.lessThanOrEqualTo(root.get("lastUpdated"), new Date(time));
  }

  protected static Specification<VAppReplicationEntity> byLastUpdatedAfter(Long time) {
    return (root, query, builder) -> builder.greaterThanOrEqualTo(root.get("lastUpdated"), new Date(time));
  }

  protected static Specification<VAppReplicationEntity> byDataEngine(DataEngine dataEngine) {
    return (root, query, builder) -> builder.equal(root.get("dataEngine"), dataEngine);
  }

  protected static Specification<VAppReplicationEntity> byVAppType(boolean isTemplate) {
      return (root, query, builder) -> builder.equal(root.get("sourceVAppInfo").get("isTemplate"), isTemplate);
  }

  protected static Specification<VAppReplicationEntity> bySourceCatalogId(String sourceCatalogId){
    return (root, query, builder) -> builder.equal(root.get("sourceVAppInfo").get("sourceCatalogId"), sourceCatalogId);
  }

  protected static Specification<VAppReplicationEntity> bySourceCatalogName(String sourceCatalogName){
    return (root, query, builder) -> builder.like(builder.lower(root.get("sourceVAppInfo").get("sourceCatalogName")), "%" + sourceCatalogName.toLowerCase() + "%");
  }

  /**
   * Splits vApp replications by whether every VM replication has an RT VM. The subquery collects
   * vApps that own a VM replication with a null rtVmId. true keeps vApps outside that set,
   * including vApps without any VM replication, and false keeps those inside it. Example: VM A
   * with rtVmId set and VM B with null place the vApp in the set, so it matches only false.
   */
  protected static Specification<VAppReplicationEntity> byUsesRtVmOnly(boolean usesRtVmOnly) {
    return (root, query, builder) -> {
      // vApp replications that have at least one VM replication without an RT VM
      Subquery<VmReplicationEntity> subquery = query.subquery(VmReplicationEntity.class);
      Root vmReplication = subquery.from(VmReplicationEntity.class);
      subquery.select(vmReplication.get("vAppReplication"));
      subquery.where(builder.isNull(vmReplication.get("rtVmId")));
      return usesRtVmOnly ? builder.not(builder.in(root.get("id")).value(subquery))
                          : builder.in(root.get("id")).value(subquery);
    };
  }

  /**
   * Exact match on the destination rt vApp id written by updateRtVApp.
   */
  protected static Specification<VAppReplicationEntity> byRtVAppId(String rtVAppId) {
    return (root, query, builder) -> {
        return builder.equal(root.get("destinationVAppInfo").get("rtVAppId"), rtVAppId);
    };
  }
}
