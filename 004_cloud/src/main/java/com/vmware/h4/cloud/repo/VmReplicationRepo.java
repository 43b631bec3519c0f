/*
 * Stores and queries VM replication records through Spring Data repositories and turns
 * VmReplicationEntity rows into VmReplication values for callers. Listing methods start from a
 * specification that is either unrestricted or limited to one owner, add one predicate per query
 * filter in applyQueryFilters, and then page and sort the result through PagingUtil. Most mutating
 * methods load the entity by id inside a transaction and change it through setters, and the
 * persistence context writes those changes at commit. A few methods use bulk repository update
 * calls instead. updateVappSettings goes through every vApp replication and brings its stored
 * descriptors, metadata, NICs and guest customization in line with fresh settings, and passwords
 * are encrypted through SecretKeeper before they are stored.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.exceptions.SlaProfileNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;
import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.cloud.model.ActivitySummaryDetails;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.DeletedReplicationEntity;
import com.vmware.h4.cloud.model.DeletedReplicationRepository;
import com.vmware.h4.cloud.model.DestinationVAppInfoEntity;
import com.vmware.h4.cloud.model.RecoveredNicInfo;
import com.vmware.h4.cloud.model.ReplicationDiskEntity;
import com.vmware.h4.cloud.model.ReplicationIdsAndTypes;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.RpoComplianceReportReplicationDetails;
import com.vmware.h4.cloud.model.SlaProfileEntity;
import com.vmware.h4.cloud.model.SlaProfileRepository;
import com.vmware.h4.cloud.model.SourceVAppInfoEntity;
import com.vmware.h4.cloud.model.TemplateSettingsEntity;
import com.vmware.h4.cloud.model.VAppDescriptorEntity;
import com.vmware.h4.cloud.model.VAppNetworkSettingsEntity;
import com.vmware.h4.cloud.model.VAppReplicationEntity;
import com.vmware.h4.cloud.model.VAppReplicationRepository;
import com.vmware.h4.cloud.model.VmGuestCustomizationEntity;
import com.vmware.h4.cloud.model.VmGuestCustomizationSettingsEntity;
import com.vmware.h4.cloud.model.VmNetworkSettingsEntity;
import com.vmware.h4.cloud.model.VmOvfSectionEntity;
import com.vmware.h4.cloud.model.VmRecoveredNicEntity;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.VmReplicationEntity;
import com.vmware.h4.cloud.model.VmReplicationRepository;
import com.vmware.h4.cloud.model.VmSecurityTagEntity;
import com.vmware.h4.cloud.model.VmStartupInfoEntity;
import com.vmware.h4.cloud.model.projection.ReplicationIdsAndTypesProjection;
import com.vmware.h4.cloud.model.projection.RtVappIdDestOrgProjection;
import com.vmware.h4.cloud.model.projection.VmReplicationDestinationProjection;
import com.vmware.h4.cloud.service.DataEngineService;
import com.vmware.h4.cloud.util.NetworkingUtil;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * All public methods except listReplicationsForSummary declare their own transaction. The
 * read-only ones convert entities to VmReplication before the transaction closes, so the
 * conversion still runs against managed entities.
 */
@Repository
public class VmReplicationRepo {

   private static final Logger log = LoggerFactory.getLogger(VmReplicationRepo.class);

   /**
    * builder.and() with no arguments is an empty conjunction, which JPA evaluates as true. Admin
    * listings therefore start unrestricted, and later filters narrow them with and.
    */
   protected final Specification<VmReplicationEntity> SPEC_TRUE = (root, query, builder) -> builder.and();
   /**
    * Used whenever a query carries no sort fields, so the most recently updated replications come
    * first.
    */
   protected final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "lastUpdated");

   @Autowired
   private VmReplicationRepository vmRepo;

   @Autowired
   private VAppReplicationRepository vAppRepo;

   @Autowired
   private DeletedReplicationRepository deletedRepo;

   @Autowired
   private PagingUtil pagingUtil;

   @Autowired
   private SecretKeeper secretKeeper;

   @Autowired
   private VcloudDatastoreCache datastoreCache;

   @Autowired
   private SlaProfileRepository slaProfileRepo;

   /**
    * Looks up the parent vApp replication, and the SLA profile when one is given, before anything
    * is saved. If either is missing, its not-found exception propagates and no row is written. New
    * records start in RecoveryState.NOT_STARTED with an empty list for one collection. Absent
    * startup info and absent guest customization are replaced by empty entities rather than null,
    * while absent template settings stay null. createdAt is epoch milliseconds and is turned into
    * a Date.
    */
   @Transactional
   public void add(VmReplication vmReplication) {
      VAppReplicationEntity vAppEntity = vAppRepo.findById(vmReplication.vappReplicationId)
            .orElseThrow(() -> new VAppReplicationNotFoundException(vmReplication.vappReplicationId));
      SlaProfileEntity slaProfileEntity = null;
      if (vmReplication.slaProfile != null) {
         String slaProfileId = vmReplication.slaProfile.id;
         slaProfileEntity = slaProfileRepo.findById(slaProfileId).orElseThrow(() -> new SlaProfileNotFoundException(slaProfileId));
      }
      // Default startup entity, so the saved replication always has startup info even when the
      // request omits it.
      VmStartupInfoEntity vmStartupInfo = new VmStartupInfoEntity();
      if (vmReplication.startupInfo != null) {
         vmStartupInfo = new VmStartupInfoEntity(vmReplication.startupInfo);
      }

      vmRepo.save(
            new VmReplicationEntity(
                  vmReplication.id,
                  vmReplication.managerReplicationId,
                  vmReplication.owner,
                  vmReplication.vmId,
                  vmReplication.vmName,
                  vmReplication.vmDescription,
                  vAppEntity,
                  vmReplication.datastore,
                  vmReplication.datastoreMoref,
                  vmReplication.independentDiskVmMoref,
                  vmReplication.rtVmId,
                  vmReplication.sourceVmTemplateId,
                  vmReplication.storageProfile,
                  vmReplication.placementPolicy,
                  vmReplication.sizingPolicy,
                  vmReplication.sourceVimServerUuid,
                  vmReplication.sourceVmMoref,
                  vmReplication.vimServer,
                  vmReplication.vimServerUuid,
                  vmStartupInfo,
                  vmReplication.metadata,
                  null,
                  null,
                  null,
                  null,
                  RecoveryState.NOT_STARTED,
                  null,
                  vmReplication.isReversed,
                  vmReplication.vmGuestCustomizationSettings != null ?
                        new VmGuestCustomizationSettingsEntity(vmReplication.vmGuestCustomizationSettings) :
                        new VmGuestCustomizationSettingsEntity(),
                  new ArrayList<>(),
                  vmReplication.vmSecurityTags,
                  vmReplication.primaryNicIndex,
                  vmReplication.nics,
                  new Date(vmReplication.createdAt),
                  slaProfileEntity,
                  vmReplication.encryptedSourceVm,
                  vmReplication.templateSettings != null ? new TemplateSettingsEntity(vmReplication.templateSettings) : null,
                  vmReplication.replicationDisks,
                  vmReplication.useRtVm
            )
      );
   }

   /**
    * Moves the replication's VM-level placement to the given values and then applies per-disk
    * placements matched by disk uuid. Example: placements for uuids A and B against stored disks A
    * and C update A, leave C with its old datastore and profile, and ignore B. No save call is
    * needed because the loaded entity is managed and its changes are written at commit.
    */
   @Transactional
   public void updateDatastore(String vimServer, String vimServerUuid, String datastoreId, String datastoreMoref, String independentDiskVmMoref,
                               String rtVmId, String storageProfile, String replicationId, List<ReservationResult.DiskPlacement> diskInfos) {
      // Collectors.toMap throws IllegalStateException if two placements share a uuid, and this
      // happens before the replication is even looked up.
      Map<String, ReservationResult.DiskPlacement> uuidToDisk = diskInfos.stream().collect(Collectors.toMap(d -> d.uuid, d -> d));

      VmReplicationEntity vmReplicationEntity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      vmReplicationEntity.setVimServer(vimServer);
      vmReplicationEntity.setVimServerUuid(vimServerUuid);
      vmReplicationEntity.setDatastore(datastoreId);
      vmReplicationEntity.setDatastoreMoref(datastoreMoref);
      vmReplicationEntity.setIndependentDiskVmMoref(independentDiskVmMoref);
      vmReplicationEntity.setRtVmId(rtVmId);
      vmReplicationEntity.setStorageProfile(storageProfile);

      Set<ReplicationDiskEntity> disks = vmReplicationEntity.getDisks();
      for (ReplicationDiskEntity disk : disks) {
         ReservationResult.DiskPlacement diskPlacement = uuidToDisk.get(disk.getUuid());
         if (diskPlacement == null) {
            continue;
         }
         disk.setDatastore(diskPlacement.datastoreId);
         disk.setDatastoreMoref(diskPlacement.datastoreMoId);
         disk.setStorageProfile(diskPlacement.policyId);
      }
   }

   /**
    * Changes only the recovered storage profile. An unknown id throws
    * VmReplicationNotFoundException, and the new value is written at commit.
    */
   @Transactional
   public void updateRecoveredStorageProfile(String replicationId, String recoveredStorageProfile) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setRecoveredStorageProfile(recoveredStorageProfile);
   }

   /**
    * Updates the storage profile, the VM-level datastore and its moref, and the independent disk
    * VM moref together. It returns the converted replication as it stands after these setters,
    * without touching per-disk placements.
    */
   @Transactional
   public VmReplication updateStorageProfile(String storageProfile, String datastore, String datastoreMoref, String independentDiskVmMoref,
                                             String replicationId) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setStorageProfile(storageProfile);
      entity.setDatastore(datastore);
      entity.setDatastoreMoref(datastoreMoref);
      entity.setIndependentDiskVmMoref(independentDiskVmMoref);
      return entity.toVmReplication();
   }

   /**
    * The replication always receives the new owner. The parent vApp replication follows only in
    * two cases. The first is when the new owner equals, ignoring case, the org ownership string
    * built by OwnerUtils. The second is when the repository count for the vApp, excluding this
    * replication, is zero. The returned value reflects the replication after the change.
    */
   @Transactional
   public VmReplication chown(String replicationId, String owner) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      DestinationVAppInfoEntity destinationVAppInfoEntity = entity.getVAppReplication().getDestinationVAppInfoEntity();
      String orgOwnership;

      // Only a destination whose type id is exactly "vcloud" derives ownership from the
      // destination org and site. Every other destination type falls back to the source org and
      // the source site.
      if ("vcloud".equals(destinationVAppInfoEntity.getDestinationSite().getTypeid())) {
         orgOwnership = OwnerUtils.buildOwner(destinationVAppInfoEntity.getDestinationOrg(),
                                              destinationVAppInfoEntity.getDestinationSite().getSite());
      }
      else {
         orgOwnership = OwnerUtils.buildOwner(entity.getVAppReplication().getSourceVAppInfoEntity().getSourceOrg(),
                                              entity.getVAppReplication().getSourceVAppInfoEntity().getSourceSite().getSite());
      }

      // Example: an owner of "orga@site1" against a built ownership of "OrgA@Site1" matches
      // through equalsIgnoreCase, so the vApp owner changes even while other VMs in it keep their
      // owners. The count query runs only when the names differ, because || short-circuits.
      if (orgOwnership.equalsIgnoreCase(owner) ||
          vmRepo.countVmRepsOwnedByOrgByVappRepIdExcludingVmRepId(entity.getVAppReplication().getId(), replicationId) == 0)
         entity.getVAppReplication().setOwner(owner);

      entity.setOwner(owner);
      return entity.toVmReplication();
   }

   /**
    * Writes through a repository update call rather than a loaded entity. Nothing here loads the
    * row or checks a result, so an unknown id raises no not-found exception from this method.
    */
   @Transactional
   public void updateRecoveredVmId(String replicationId, String recoveredVmId) {
      vmRepo.updateRecoveredVmId(recoveredVmId, replicationId);
   }

   /**
    * The recovery state is written by its enum name, for example NOT_STARTED, which
    * getRecoveryState later reads back with RecoveryState.valueOf. The repository method takes the
    * replication id as its last argument, after the values.
    */
   @Transactional
   public void updateRecoveryInfo(String replicationId, RecoveryState recoveryState, String vimServerUuid, String recoveredVmMoref) {
      vmRepo.updateRecoveryInfo(recoveryState.name(), vimServerUuid, recoveredVmMoref, replicationId);
   }

   /**
    * Bulk update of the recovered VM moref only. The id goes last in the repository call, as in
    * the other update queries here.
    */
   @Transactional
   public void updateRecoveredVmMoref(String replicationId, String recoveredVmMoref) {
      vmRepo.updateRecoveredVmMoref(recoveredVmMoref, replicationId);
   }

   /**
    * Stores recoveryState.name(). A null state throws NullPointerException here, before the
    * repository is called.
    */
   @Transactional
   public void updateRecoveryState(String replicationId, RecoveryState recoveryState) {
      vmRepo.updateRecoveryState(recoveryState.name(), replicationId);
   }

   /**
    * Loads, sets and converts in one transaction, so the returned value already carries the new
    * manager replication id.
    */
   @Transactional
   public VmReplication updateManagerReplicationId(String replicationId, String managerReplicationId) {
      VmReplicationEntity vmReplication =  vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      vmReplication.setManagerReplicationId(managerReplicationId);
      return vmReplication.toVmReplication();
   }

   /**
    * Returns the repository's set unchanged. The set type means each id appears once.
    */
   @Transactional(readOnly = true)
   public Set<String> findAllNonRecoveredReplicationIds() {
      return vmRepo.findAllNonRecoveredReplicationIds();
   }

   /**
    * Loads every row with no filter, paging or ordering, and converts each inside the read-only
    * transaction.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> replications() {
      return vmRepo
            .findAll()
            .stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * The order of steps is: the query's sort fields, or DEFAULT_SORT when there are none; a base
    * specification that is unrestricted for admins and owner-scoped otherwise; the shared filters;
    * and finally a page built from limit and offset. The same limit and offset go to
    * pagingUtil.process together with the page so that it can build the QueryResult.
    */
   @Transactional(readOnly = true)
   public QueryResult<VmReplication> replications(String owner, boolean isAdmin, VmReplicationQuery query, Optional<Set<String>> h4ReplicationIds) {
      Sort sort = query.sort.map(fields -> Sort.by(orderFields(fields))).orElse(DEFAULT_SORT);

      Specification<VmReplicationEntity> specs = baseSpecification(owner, isAdmin);
      specs = applyQueryFilters(specs, isAdmin, query, h4ReplicationIds);

      Pageable pageInfo = pagingUtil.limitAndOffset(query.limit, query.offset, sort);
      return pagingUtil.process(vmRepo.findAll(specs, pageInfo), query.limit, query.offset, r -> r.toVmReplication());
   }


   /**
    * An empty set returns an empty list without calling the repository. Org names are lower-cased
    * before the query, and names that differ only by case collapse into one set entry.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findByDestinationOrgs(Set<String> orgs) {
      if (orgs.isEmpty()) {
         return Collections.emptyList();
      }
      orgs = orgs.stream().map(organization -> organization.toLowerCase()).collect(Collectors.toSet());
      return vmRepo.findByDestinationOrgs(orgs)
            .stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * Uses the repository's negated destination-org query with the same lower-casing. Note that an
    * empty set yields an empty list here too, not every replication.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findAllByNotDestinationOrg(Set<String> orgs) {
      if (orgs.isEmpty()) {
         return Collections.emptyList();
      }
      orgs = orgs.stream().map(organization -> organization.toLowerCase()).collect(Collectors.toSet());
      return vmRepo.findByNotDestinationOrgs(orgs)
              .stream()
              .map(r -> r.toVmReplication())
              .collect(Collectors.toList());
   }

   /**
    * Always owner-scoped: baseSpecification gets isAdmin false, and applyQueryFilters runs in
    * non-admin mode. A replication must also have onpremSite as either its source site or its
    * destination site. The two site predicates are combined with OR inside one specification, and
    * that specification is then ANDed with the rest.
    */
   @Transactional(readOnly = true)
   public QueryResult<VmReplication> replicationsVcPeer(String onpremSite, String owner, VmReplicationQuery query, Optional<Set<String>> h4ReplicationIds) {
      Specification<VmReplicationEntity> specs = baseSpecification(owner, false);

      specs = specs.and((root, _query, builder) -> builder.or(
            bySourceSitePredicate(root, builder, onpremSite),
            byDestinationSitePredicate(root, builder, onpremSite)
      ));

      specs = applyQueryFilters(specs, false, query, h4ReplicationIds);

      Sort sort = query.sort.map(fields -> Sort.by(orderFields(fields))).orElse(DEFAULT_SORT);
      return pagingUtil.process(
            vmRepo.findAll(
                  specs,
                  pagingUtil.limitAndOffset(query.limit, query.offset, sort)
            ),
            query.limit,
            query.offset,
            r -> r.toVmReplication()
      );
   }

   /**
    * Maps a cloud replication id to its manager replication id within the owner's view. When the
    * repository finds nothing, VmReplicationNotFoundException is raised with the cloud id.
    */
   @Transactional(readOnly = true)
   public String getH4ReplicationId(String c4ReplicationId, String owner, boolean isAdmin) {
      return vmRepo.findH4ReplicationId(c4ReplicationId, owner, isAdmin)
              .orElseThrow(() -> new VmReplicationNotFoundException(c4ReplicationId));
   }

   /**
    * An absent Optional and an empty set are handled the same way. Both produce an empty set, and
    * a true flag is passed to the repository query alongside it.
    */
   @Transactional(readOnly = true)
   public List<VmReplicationDestinationProjection> findOngoingVmReplicationDestinationInfos(Optional<Set<String>> sourceSites, String destinationSite, String owner, boolean isAdmin) {
      Set<String> ss = sourceSites.orElse(Collections.emptySet());
      return vmRepo.findOngoingVmReplicationDestinationInfos(destinationSite, owner, isAdmin, ss.isEmpty(), ss);
   }

   /**
    * Starts unrestricted, because baseSpecification is given null with isAdmin true. The filters
    * then run in admin or non-admin mode depending on isPeerAdmin. Non-admin peers get two extra
    * predicates: one ties the owner to the destination org and site, and the other ties the source
    * org to the query.
    */
   @Transactional(readOnly = true)
   public QueryResult<VmReplication> replicationsPeer(boolean isPeerAdmin, VmReplicationQuery query, Optional<Set<String>> h4ReplicationIds) {
      Specification<VmReplicationEntity> specs = baseSpecification(null, true);
      specs = applyQueryFilters(specs, isPeerAdmin, query, h4ReplicationIds);
      if (!isPeerAdmin) {
         // The owner must equal destinationOrg + "@" + destination site, with both sides
         // lower-cased. Example: destinationOrg "OrgA" and site "site-1" build "orga@site-1",
         // which matches a stored owner of "ORGA@Site-1".
         specs = specs.and((root, _query, builder) -> builder.equal(
               builder.lower(root.get("owner")),
               builder.lower(builder.concat(
                     builder.concat(root.get("vAppReplication").get("destinationVAppInfo").get("destinationOrg"), "@"),
                     root.get("vAppReplication").get("destinationVAppInfo").get("destination").get("site"))
                     )
               )
         );
         // The source org must equal the query's sourceOrg exactly, ignoring case. This is
         // stricter than the substring filter that applyQueryFilters may already have added.
         // query.sourceOrg must be present for non-admin peers, because Optional.get throws
         // NoSuchElementException when the predicate is built.
         specs = specs.and((root, _query, builder) ->
              builder.equal(
                    builder.lower(builder.lower(root.get("vAppReplication").get("sourceVAppInfo").get("sourceOrg"))),
                    query.sourceOrg.get().toLowerCase()
              )
         );
      }

      Sort sort = query.sort.map(fields -> Sort.by(orderFields(fields))).orElse(DEFAULT_SORT);
      return pagingUtil.process(
            vmRepo.findAll(
                  specs,
                  pagingUtil.limitAndOffset(query.limit, query.offset, sort)
            ),
            query.limit,
            query.offset,
            r -> r.toVmReplication()
      );
   }

   /**
    * Translates API sort field names into entity property paths. The list order is kept, so
    * earlier entries take priority. A name with no case is used unchanged as an entity path.
    * Example: field "site" with DESC becomes a descending order on
    * vAppReplication.destinationVAppInfo.destination.site. Sort.Direction.fromString accepts ASC
    * or DESC in any case and throws IllegalArgumentException for anything else.
    */
   private List<Sort.Order> orderFields(List<SortingInfo> sorting) {
      List<Sort.Order> result = new ArrayList<>();
      for (SortingInfo info : sorting) {
         switch (info.field) {
            case "sourceSite":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "vAppReplication.sourceVAppInfo.source.site"));
               break;
            case "sourceVdcName":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "vAppReplication.sourceVAppInfo.sourceVdcName"));
               break;
            case "sourceOrg":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "vAppReplication.sourceVAppInfo.sourceOrg"));
               break;
            case "site":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "vAppReplication.destinationVAppInfo.destination.site"));
               break;
            case "destinationVdcName":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "vAppReplication.destinationVAppInfo.destinationVdcName"));
               break;
            case "destinationOrg":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "vAppReplication.destinationVAppInfo.destinationOrg"));
               break;
            case "slaProfileDisplayName":
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), "slaProfile.displayName"));
               break;
            default:
               result.add(new Sort.Order(Sort.Direction.fromString(info.direction.name()), info.field));
         }
      }
      return result;
   }

   /**
    * Admins get SPEC_TRUE and everyone else gets byOwner(owner). byOwner lower-cases the owner
    * when the predicate is built, so non-admin callers must pass a non-null owner.
    * replicationsPeer passes null with isAdmin true, which works only because the owner branch is
    * not taken.
    */
   Specification<VmReplicationEntity> baseSpecification(String owner, boolean isAdmin) {
      Specification<VmReplicationEntity> specification = isAdmin ? SPEC_TRUE : byOwner(owner);
      return specification;
   }

   /**
    * Adds one ANDed predicate per filter present in the query, so every filter narrows the
    * previous result. Owner, datastore and unconditional vim-server filters are available only to
    * admins. For non-admins, a vim-server uuid filter also forces the matching side to be a
    * vcenter site. All later filters apply to both kinds of caller.
    */
   private Specification<VmReplicationEntity> applyQueryFilters(Specification<VmReplicationEntity> specs, boolean isAdmin, VmReplicationQuery query, Optional<Set<String>> h4ReplicationIds) {
      if (isAdmin) {
         if (ObjectUtil.isNotBlank(query.owner)) {
            specs = specs.and(byOwner(query.owner.get()));
         }
         // A datastore filter requires a vim server instance uuid, otherwise BadUserInput is
         // thrown. This check is also what guarantees that query.vimServerInstanceUuid.get()
         // further down has a value.
         if (ObjectUtil.isNotBlank(query.datastoreMoref) && ObjectUtil.isBlank(query.vimServerInstanceUuid)) {
            log.error("Replications can not be filtered only by datastore - vcId is required.");
            throw new BadUserInput("vimServerInstanceUuid", null);
         }
         if (ObjectUtil.isNotBlank(query.sourceVimServerUuid)) {
            specs = specs.and(bySourceVimInstanceUuid(query.sourceVimServerUuid.get()));
         }
         if (ObjectUtil.isNotBlank(query.vimServerInstanceUuid)) {
            specs = specs.and(byVimInstanceUuid(query.vimServerInstanceUuid.get()));
         }
         // A moref starting with "group-" is first resolved through the datastore cache to a
         // cluster datastore id and then matched by datastore id. If that lookup returns null, or
         // the moref has any other prefix, datastoreId stays null and the filter matches on the
         // moref itself.
         if(ObjectUtil.isNotBlank(query.datastoreMoref)) {
            String datastoreId = null;
            if (query.datastoreMoref.get().startsWith("group-")) {
               datastoreId = datastoreCache.getClusterDatastoreId(query.vimServerInstanceUuid.get(), query.datastoreMoref.get());
               if (datastoreId != null) {
                  specs = specs.and(byDatastore(datastoreId));
               }
            }
            if (datastoreId == null) {
               specs = specs.and(byDatastoreMoref(query.datastoreMoref.get()));
            }
         }
      } else {
         // For non-admins, a source or destination vim uuid filter also restricts that side to the
         // "vcenter" site type.
         if (ObjectUtil.isNotBlank(query.sourceVimServerUuid)) {
            specs = specs.and(bySourceVimInstanceUuid(query.sourceVimServerUuid.get()));
            specs = specs.and(bySourceSiteType("vcenter"));
         }
         if (ObjectUtil.isNotBlank(query.vimServerInstanceUuid)) {
            specs = specs.and(byVimInstanceUuid(query.vimServerInstanceUuid.get()));
            specs = specs.and(byDestinationSiteType("vcenter"));
         }
      }
      if (ObjectUtil.isNotBlank(query.sourceSite)) {
         specs = specs.and(bySourceSite(query.sourceSite.get()));
      }
      // SiteType.vcenter maps to "vcenter", and any other SiteType value maps to "vcloud".
      if (query.sourceSiteType.isPresent()) {
         specs = specs.and(bySourceSiteType(query.sourceSiteType.get() == SiteType.vcenter ? "vcenter" : "vcloud"));
      }
      if (ObjectUtil.isNotBlank(query.site)) {
         specs = specs.and(byDestinationSite(query.site.get()));
      }
      if (ObjectUtil.isNotBlank(query.sourceOrg)) {
         specs = specs.and(bySourceOrg(query.sourceOrg.get()));
      }
      // UUID.fromString throws IllegalArgumentException for a malformed id. A bad sourceVdcId
      // therefore aborts the listing instead of matching nothing.
      if (ObjectUtil.isNotBlank(query.sourceVdcId)) {
         String sourceVdcId = query.sourceVdcId.get();
         UUID sourceVdcUuid = UUID.fromString(sourceVdcId);
         specs = specs.and(bySourceVdcId(sourceVdcUuid));
      }
      if (ObjectUtil.isNotBlank(query.sourceVdcName)) {
         specs = specs.and(bySourceVdcName(query.sourceVdcName.get()));
      }
      if (ObjectUtil.isNotBlank(query.vmName)) {
         specs = specs.and(byVmName(query.vmName.get()));
      }
      if (ObjectUtil.isNotBlank(query.vmId)) {
         specs = specs.and(byVmId(query.vmId.get()));
      }
      if (ObjectUtil.isNotBlank(query.storageProfile)) {
         specs = specs.and(byStorageProfile(query.storageProfile.get()));
      }
      if (ObjectUtil.isNotBlank(query.destinationOrg)) {
         specs = specs.and(byDestinationOrg(query.destinationOrg.get()));
      }
      // Parsed in the same way as sourceVdcId, so a malformed destination VDC id also throws
      // before any query runs.
      if (ObjectUtil.isNotBlank(query.destinationVdcId)) {
         String destinationVdcId = query.destinationVdcId.get();
         UUID destinationVdcUuid = UUID.fromString(destinationVdcId);
         specs = specs.and(byDestinationVdcId(destinationVdcUuid));
      }
      if (ObjectUtil.isNotBlank(query.destinationVdcName)) {
         specs = specs.and(byDestinationVdcName(query.destinationVdcName.get()));
      }
      if (query.destinationSiteType.isPresent()) {
         specs = specs.and(byDestinationSiteType(query.destinationSiteType.get() == SiteType.vcenter ? "vcenter" : "vcloud"));
      }
      if (ObjectUtil.isNotBlank(query.recoveredVmId)) {
         specs = specs.and(byVmRecoveredVmId(query.recoveredVmId.get()));
      }
      // The migration flag belongs to the parent vApp replication, so all VMs of one vApp match or
      // fail together.
      if (query.isMigration.isPresent()) {
         specs = specs.and(byReplicationType(query.isMigration.get()));
      }
      if (ObjectUtil.isNotBlank(query.slaProfileId)) {
         specs = specs.and(bySlaProfileId(query.slaProfileId.get()));
      }
      if (ObjectUtil.isNotBlank(query.slaProfileDisplayName)) {
         specs = specs.and(bySlaProfileDisplayName(query.slaProfileDisplayName.get()));
      }
      // Both time bounds are epoch milliseconds and inclusive. Giving both selects the closed
      // range between them.
      if (query.lastUpdatedBefore.isPresent()) {
         specs = specs.and(byLastUpdatedBefore(query.lastUpdatedBefore.get()));
      }
      if (query.lastUpdatedAfter.isPresent()) {
         specs = specs.and(byLastUpdatedAfter(query.lastUpdatedAfter.get()));
      }
      if(query.ids.isPresent()) {
         specs = specs.and(byIds(query.ids.get()));
      }
      // The filter is added only when DataEngineService.fromString maps the string to a non-null
      // value, because Optional.map yields empty otherwise. The predicate itself is then built
      // from fromStringOpt on the same Optional.
      if (query.dataEngine.map(DataEngineService::fromString).isPresent()) {
         specs = specs.and(byDataEngine(DataEngineService.fromStringOpt(query.dataEngine)));
      }
      if (query.recoveryState.isPresent()) {
         specs = specs.and(byRecoveryState(query.recoveryState.get()));
      }
      // Restricts the listing to replications whose manager id is in the set the caller computed,
      // for example from health or connection-state filters applied elsewhere.
      if (h4ReplicationIds.isPresent()) {
         Specification<VmReplicationEntity> inMemoryFilter = byH4ReplicationIds(h4ReplicationIds.get());
         // Example: overallHealth RED with no connection-state filter, UNKNOWN connection state
         // with no health filter, or RED together with UNKNOWN all widen the set to rows with a
         // null manager id. RED combined with any other connection state keeps only the listed
         // ids.
         boolean filteringByRedOverallHealth = query.overallHealth.filter(oh -> oh == OverallHealth.RED).isPresent();
         boolean filteringByUnknownDataConnState = query.dataConnectionState.filter(dcs -> dcs == DataConnectionState.UNKNOWN).isPresent();

         // Replications without a manager replication id also match a RED health or UNKNOWN connection filter
         if ((filteringByRedOverallHealth && query.dataConnectionState.isEmpty()) ||
             (filteringByUnknownDataConnState && query.overallHealth.isEmpty()) ||
             (filteringByRedOverallHealth && filteringByUnknownDataConnState)) {
            inMemoryFilter = inMemoryFilter.or(byNullH4ReplicationId());
         }
         specs = specs.and(inMemoryFilter);
      }
      // Templates are excluded unless includeTemplates is explicitly true. An absent flag counts
      // as false.
      if (!query.includeTemplates.orElse(false)) {
         specs = specs.and(byIsTemplate(false));
      }
      if (query.usesRtVm.isPresent()) {
         specs = specs.and(byUsesRtVm(query.usesRtVm.get()));
      }
      if (query.rtVmId.isPresent()) {
         specs = specs.and(byRtVmId(query.rtVmId.get()));
      }

      return specs;
   }

   /**
    * Returns only ids. A replication matches when its VM-level datastore or any of its disks uses
    * the given datastore id, and it must also use the HBRSRV data engine and have a vcloud
    * destination. There is no owner scoping.
    */
   @Transactional(readOnly = true)
   public List<String> findIdsByDatastore(String datastore) {
      Specification<VmReplicationEntity> spec = Specification.where(
            byDatastore(datastore)
            .and(byDataEngine(DataEngine.HBRSRV))
            .and(byDestinationSiteType("vcloud")));
      return vmRepo.findAll(spec).stream().map(entity -> entity.getId()).collect(Collectors.toList());
   }

   /**
    * Same restrictions as findIdsByDatastore, but matched by vim server instance uuid plus
    * datastore moref. The moref may sit on the replication itself or on any of its disks.
    */
   @Transactional(readOnly = true)
   public List<String> findIdsByVimInstanceAndDatastore(String vimServerInstanceUuid, String datastoreMoref) {
      Specification<VmReplicationEntity> spec = Specification.where(
            byVimInstanceUuid(vimServerInstanceUuid)
            .and(byDatastoreMoref(datastoreMoref))
            .and(byDataEngine(DataEngine.HBRSRV))
            .and(byDestinationSiteType("vcloud")));
      return vmRepo.findAll(spec).stream().map(entity -> entity.getId()).collect(Collectors.toList());
   }

   /**
    * Returns empty instead of throwing when the repository finds no row that is visible to this
    * owner or admin.
    */
   @Transactional(readOnly = true)
   public Optional<VmReplication> findById(String replicationId, String owner, boolean isAdmin) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findByIdAndOwner(replicationId, owner, isAdmin);
      return vmReplicationEntity == null ? Optional.empty() : Optional.of(vmReplicationEntity.toVmReplication());
   }

   /**
    * Like findById, but the row must also belong to the given source site. A null entity from the
    * repository becomes Optional.empty.
    */
   @Transactional(readOnly = true)
   public Optional<VmReplication> findByIdAndSourceSite(String replicationId, String owner, boolean isAdmin, String sourceSite) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findByIdAndOwnerAndSourceSite(replicationId, owner, isAdmin, sourceSite);
      return vmReplicationEntity == null ? Optional.empty() : Optional.of(vmReplicationEntity.toVmReplication());
   }

   /**
    * Lookup that ignores the admin flag. The site and owner constraints are passed to the
    * repository as given, and a missing row becomes Optional.empty.
    */
   @Transactional(readOnly = true)
   public Optional<VmReplication> findByIdAndAnySiteAndOwner(String replicationId, String site, String owner) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findByIdAndAnySiteAndOwner(replicationId, site, owner);
      return vmReplicationEntity == null ? Optional.empty() : Optional.of(vmReplicationEntity.toVmReplication());
   }

   /**
    * Scoped by source site and source org instead of owner. The isAdmin flag is passed through to
    * the repository.
    */
   @Transactional(readOnly = true)
   public Optional<VmReplication> findByIdAndSourceSiteAndSourceOrg(String replicationId, String sourceSite, String sourceOrg, boolean isAdmin) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findByIdAndSourceSiteAndSourceOrg(replicationId, sourceSite, sourceOrg, isAdmin);
      return vmReplicationEntity == null ? Optional.empty() : Optional.of(vmReplicationEntity.toVmReplication());
   }

   @Transactional(readOnly = true)
   public List<VmReplication> findBySourceSite(String sourceSite) {
      return vmRepo.findBySourceSite(sourceSite)
              .stream()
              .map(e -> e.toVmReplication())
              .collect(Collectors.toList());
   }

   /**
    * An empty id set returns an empty map without calling the repository. The result maps the
    * cloud replication id to the manager replication id. Collectors.toMap throws
    * IllegalStateException if the projection returns the same cloud id twice.
    */
   @Transactional(readOnly = true)
   public Map<String, String> findManagerReplicationIdsByIdsAndOwner(Set<String> ids, String owner, boolean isAdmin) {
      if (ids.isEmpty()) {
         return Collections.emptyMap();
      }

      return vmRepo.findManagerReplicationIdsByIdsAndOwner(ids, owner, isAdmin)
            .stream()
            .collect(Collectors.toMap(
                  projection -> projection.getCloudReplicationId(),
                  projection -> projection.getManagerReplicationId())
            );
   }

   /**
    * Same map shape and empty-set shortcut as findManagerReplicationIdsByIdsAndOwner, scoped by
    * site and owner with no admin flag.
    */
   @Transactional(readOnly = true)
   public Map<String, String> findManagerReplicationIdsByIdsAndAnySiteAndOwner(Set<String> ids, String site, String owner) {
      if (ids.isEmpty()) {
         return Collections.emptyMap();
      }

      return vmRepo.findManagerReplicationIdsByIdsAndAnySiteAndOwner(ids, site, owner)
            .stream()
            .collect(Collectors.toMap(
                  projection -> projection.getCloudReplicationId(),
                  projection -> projection.getManagerReplicationId())
            );
   }

   /**
    * Same map shape and empty-set shortcut, scoped by source site and source org. isAdmin is
    * passed through.
    */
   @Transactional(readOnly = true)
   public Map<String, String> findManagerReplicationIdsByIdsAndSourceSiteAndSourceOrg(Set<String> ids, String sourceSite, String sourceOrg, boolean isAdmin) {
      if (ids.isEmpty()) {
         return Collections.emptyMap();
      }

      return vmRepo.findManagerReplicationIdsByIdsAndSourceSiteAndSourceOrg(ids, sourceSite, sourceOrg, isAdmin)
            .stream()
            .collect(Collectors.toMap(
                  projection -> projection.getCloudReplicationId(),
                  projection -> projection.getManagerReplicationId())
            );
   }

   @Transactional(readOnly = true)
   public Set<String> allReplicationIds() {
      return vmRepo.allReplicationIds();
   }

   /**
    * Converts each returned entity, so the caller receives VmReplication values.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findAllNotStartedRtVmReplications() {
      return vmRepo.findAllNotStartedRtVmReplications().stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * Bulk update for all listed ids in one repository call. No entities are loaded and no
    * not-found check is made.
    */
   @Transactional
   public void turnOffUseRtVmFlag(List<String> replicationIds) {
      vmRepo.turnOffUseRtVmFlag(replicationIds);
   }

   /**
    * Same as deleteById, but the row is first archived as a DeletedReplicationEntity within the
    * same transaction.
    */
   @Transactional
   public int deleteAndStoreById(String replicationId) {
      return delete(replicationId, true);
   }

   @Transactional
   public int deleteById(String replicationId) {
      return delete(replicationId, false);
   }

   /**
    * Returns 1 when a row was removed and 0 when there was nothing to remove. Callers can add the
    * results to count deletions.
    */
   private int delete(String replicationId, boolean store) {
      try {
         Optional<VmReplicationEntity> replication = vmRepo.findById(replicationId);
         if (!replication.isPresent()) {
            return 0;
         }

         // The two vCenter flags are read while the row still exists. Those lookups fall back to
         // false when the repository finds nothing, so reading them after deleteById could record
         // false for both.
         if (store) {
            deletedRepo.save(DeletedReplicationEntity.fromVmReplication(replication.get(),
                    isFromVcenterReplication(replicationId), isVcenterReplication(replicationId)));
         }
         vmRepo.deleteById(replicationId);
         return 1;
      } catch (EmptyResultDataAccessException e) {
         return 0;
      }
   }

   /**
    * Lists the VMs of one vApp replication that are visible to this owner, or all of its VMs for
    * admins, as decided by the repository query.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findByVappReplicationId(String vappReplicationId, String owner, boolean isAdmin) {
      return vmRepo.findByVAppReplicationId(vappReplicationId, owner, isAdmin)
            .stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }
   
   @Transactional(readOnly = true)
   public String findVmName(String vmReplicationId) {
      return vmRepo.findVmName(vmReplicationId);
   }

   /**
    * timestamp is epoch milliseconds. It is turned into a Date and passed to the repository's
    * start-time query.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findHbrReplicationsStartedBefore(Long timestamp) {
      return vmRepo.findHbrReplicationsStartedBefore(new Date(timestamp))
            .stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * Brings stored vApp replications in line with freshly reported settings and returns how many
    * vApps changed. Each stored vApp is matched to a settings entry by its source site and source
    * vApp id, and vApps without an entry are skipped. Catalog id and catalog item id are filled
    * only while still null, catalog name is always overwritten, and VDC name is overwritten only
    * when a new one is given. The descriptor and networks are updated only when the destination
    * VDC's networks are in destOrgVdcNetworksMap, and VMs are matched by vmId.
    */
   @Transactional
   public int updateVappSettings(Set<VappSettings> freshSettings, Map<UUID, List<NetworkInfo>> destOrgVdcNetworksMap) {
      // Keys are built the same way as for the stored side, for example "site1" with "vapp-9"
      // gives "site1vapp-9". Two settings with the same key make toMap throw
      // IllegalStateException.
      Map<String, VappSettings> settingsBySiteAndId = freshSettings.stream()
            .collect(Collectors.toMap(s -> vAppUniqueKey(s.site, s.vappId), Function.identity()));

      int updateCount = 0;
      // Loads every vApp replication, not only those named in freshSettings. The work therefore
      // grows with the number of stored vApps.
      for (VAppReplicationEntity vappEntity : vAppRepo.findAll()) {
         String vappKey = vAppUniqueKey(vappEntity.getSourceVAppInfoEntity().getSourceSite().getSite(),
               vappEntity.getSourceVAppInfoEntity().getVAppId());
         VappSettings vappSettings = settingsBySiteAndId.get(vappKey);
         if (vappSettings == null) {
            continue;
         }

         // VM descriptors are keyed by vmId. A vApp whose descriptor lists the same vmId twice
         // makes toMap throw.
         Map<String, VappSettings.VmDescriptor> vmDescriptors = vappSettings.vmDescriptors.stream()
               .collect(Collectors.toMap(d -> d.vmId, Function.identity()));

         SourceVAppInfoEntity sourceVAppInfo = vappEntity.getSourceVAppInfoEntity();
         // The catalog id is set only while still null, so an existing value survives fresh
         // settings. The catalog name is overwritten every time, even with null.
         if (sourceVAppInfo.getSourceCatalogId() == null) {
            sourceVAppInfo.setSourceCatalogId(vappSettings.sourceCatalogId);
         }
         sourceVAppInfo.setSourceCatalogName(vappSettings.sourceCatalogName);
         if (vappSettings.sourceVdcName != null) {
            sourceVAppInfo.setVdcName(vappSettings.sourceVdcName);
         }

         // Fills the catalog item id only when none is stored yet. This reads the stored
         // descriptor entity before updateVappDescriptor has had a chance to create one.
         if (vappEntity.getvAppDescriptorEntity().getSourceCatalogItemId() == null) {
            vappEntity.getvAppDescriptorEntity().setSourceCatalogItemId(vappSettings.descriptor.sourceCatalogItemId);
         }

         boolean vappUpdated = false;
         // Without destination networks for the destination VDC id, the vApp descriptor and its
         // network mappings stay as they are, while VM-level reconciliation still runs.
         if (destOrgVdcNetworksMap.containsKey(vappEntity.getDestinationVAppInfoEntity().getVdcId())) {
            List<NetworkInfo> destOrgVdcNetworks = destOrgVdcNetworksMap.get(vappEntity.getDestinationVAppInfoEntity().getVdcId());
            vappUpdated = updateVappDescriptor(vappEntity, vappSettings.descriptor, destOrgVdcNetworks);
         }

         // Every VM with a descriptor is updated, not only the first changed one
         boolean vmUpdated = vappEntity.getVmReplications().stream()
               .filter(vme -> vmDescriptors.containsKey(vme.getVmId()))
               .map(vme -> updateVmDescriptor(vme, vmDescriptors.get(vme.getVmId())))
               .reduce(false, Boolean::logicalOr);

         // A vApp counts once however many of its VMs changed. The catalog and VDC name updates
         // above never raise the count on their own, though they are still written at commit.
         if (!vappUpdated && !vmUpdated) {
            continue;
         }
         updateCount++;
      }
      return updateCount;
   }

   @Transactional(readOnly = true)
   public List<VmReplication> replicationsInProgress() {
      return vmRepo.findInProgressReplications()
            .stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }

   @Transactional(readOnly = true)
   public int countByDestinationOrg(String org) {
      return vmRepo.countByDestinationOrg(org);
   }

   @Transactional(readOnly = true)
   public Map<UUID, Integer> countOngoingByDestinationOrgVdcIds(Set<UUID> destinationOrgVdcIds, String owner, boolean isAdmin) {
      if (destinationOrgVdcIds.isEmpty()) {
         return Collections.emptyMap();
      }
      return vmRepo.findOngoingPerDestinationOrgVdcId(destinationOrgVdcIds, owner, isAdmin)
            .stream().collect(Collectors.toMap(projection -> projection.getDestinationVdcId(), projection -> projection.getReplicationsCount()));
   }

   @Transactional(readOnly = true)
   public List<VmReplication> findAllNonRecoveredHbrIndepDiskReplications() {
      return vmRepo.findAllNonRecoveredHbrIndepDiskReplications().stream()
            .map(VmReplicationEntity::toVmReplication)
            .collect(Collectors.toList());
   }

   @Transactional(readOnly = true)
   public List<VmReplication> findAllNonRecoveredHbrRtReplications() {
      return vmRepo.findAllNonRecoveredHbrRtReplications().stream()
              .map(VmReplicationEntity::toVmReplication)
              .collect(Collectors.toList());
   }

   @Transactional(readOnly = true)
   public Map<String, List<String>> findAllNonRecoveredRtVappIdsGroupedByOrg() {
      return vmRepo.findAllNonRecoveredRtVAppIdAndOrg().stream()
            .collect(Collectors.groupingBy(
                  RtVappIdDestOrgProjection::getDestOrg,
                  Collectors.mapping(RtVappIdDestOrgProjection::getRtVappId, Collectors.toList())
            ));
   }

   @Transactional(readOnly = true)
   public boolean isVcenterReplication(String replicationId) {
      return vmRepo.isVcenterReplication(replicationId).orElse(false);
   }

   @Transactional(readOnly = true)
   public boolean isFromVcenterReplication(String replicationId) {
      return vmRepo.isFromVcenterReplication(replicationId).orElse(false);
   }

   @Transactional(readOnly = true)
   public List<VmReplication> findByVappSourceCatalogItemId(String catalogItemId) {
      return vmRepo.findAllByVappSourceCatalogItemId(catalogItemId)
            .stream()
            .map(VmReplicationEntity::toVmReplication)
            .collect(Collectors.toList());
   }

   @Transactional
   public void updateStartupInfo(String replicationId, VmStartupInfo vmStartupInfo) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setStartup(new VmStartupInfoEntity(vmStartupInfo));
   }

   @Transactional
   public void updateSlaProfile(String replicationId, String slaProfileId) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      SlaProfileEntity slaProfileEntity = slaProfileRepo.findById(slaProfileId).orElseThrow(() -> new SlaProfileNotFoundException(slaProfileId));
      entity.setSlaProfile(slaProfileEntity);
   }

   @Transactional
   public void deleteSlaProfile(String replicationId) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setSlaProfile(null);
   }

   @Transactional
   public void updatePlacementPolicy(String replicationId, UUID placementPolicy) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setPlacementPolicy(placementPolicy);
   }

   @Transactional
   public void updateSizingPolicy(String replicationId, UUID sizingPolicy) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setSizingPolicy(sizingPolicy);
   }

   /**
    * Joins the two values with no separator. Example: site "a" and vApp id "b1" give "ab1". Both
    * the settings map and the stored-vApp lookup use this same function.
    */
   private String vAppUniqueKey(String site, String vappId) {
      return site + vappId;
   }

   /**
    * Returns true when the stored descriptor was created or changed. Network mappings are
    * recomputed on every call from the fresh descriptor and the destination VDC networks. A
    * difference in either the descriptor or those mappings counts as a change. When no descriptor
    * entity exists yet, a new one is built from both and attached to the vApp.
    */
   private boolean updateVappDescriptor(VAppReplicationEntity entity, VappDescriptor descriptor, List<NetworkInfo> destOrgVdcNetworks) {
      var autoResolvedMappings = NetworkingUtil.autoResolveMappings(descriptor, destOrgVdcNetworks);

      if (entity.getvAppDescriptorEntity() == null) {
         entity.setvAppDescriptor(new VAppDescriptorEntity(descriptor, autoResolvedMappings, entity));
         return true;
      }

      VAppDescriptorEntity descriptorEntity = entity.getvAppDescriptorEntity();
      // Both the converted descriptor and the recomputed mappings must be equal to report no
      // change. The caller relies on false to avoid counting the vApp.
      if (Objects.equals(descriptorEntity.toVappDescriptor(), descriptor) &&
          Objects.equals(descriptorEntity.getNetworkMappings(), autoResolvedMappings)) {
         return false;
      }
      // Once any difference is found, name, description, template customization and golden flag
      // are copied unconditionally. Networks are always rewritten below, with a null network list
      // treated as empty.
      descriptorEntity.setName(descriptor.name);
      descriptorEntity.setDescription(descriptor.description);
      descriptorEntity.setEnabledTemplateCustomization(descriptor.enabledTemplateCustomization);
      descriptorEntity.setIsGolden(descriptor.isGolden);

      // Replace the stored metadata when it differs from the descriptor
      Set<MetadataValue> persistentMetadata = descriptorEntity.getMetadata().stream()
            .map(e -> e.getMetadata().toMetadataValue())
            .collect(Collectors.toSet());
      // Metadata is compared as sets of values, so the keys of descriptor.metadata and the order
      // of entries are ignored. Replacement happens only when the value sets differ.
      if (!persistentMetadata.equals(new HashSet<>(descriptor.metadata.values()))) {
         descriptorEntity.updateMetadata(descriptor.metadata.values(), entity);
      }

      // Update VappNetworking
      descriptorEntity.updateVAppNetworkDescriptors(
            ObjectUtil.firstNonNull(descriptor.networks, Collections.emptyList()),
            autoResolvedMappings, entity);

      return true;
   }

   /**
    * Compares each VM field with the descriptor, rewrites only the ones that differ, and returns
    * true if any did. Name, description and primary NIC index are copied even when the new value
    * is null. Startup info is replaced only when both sides are non-null. Guest customization, OVF
    * sections and security tags are left alone when the descriptor omits them, whereas a null NIC
    * list is treated as empty and clears the stored NICs.
    */
   private boolean updateVmDescriptor(VmReplicationEntity vmEntity, VappSettings.VmDescriptor vmDescriptor) {
      boolean updated = false;

      if (!Objects.equals(vmEntity.getVmName(), vmDescriptor.vmName)) {
         vmEntity.setVmName(vmDescriptor.vmName);
         updated = true;
      }

      if (!Objects.equals(vmEntity.getVmDescription(), vmDescriptor.vmDescription)) {
         vmEntity.setVmDescription(vmDescriptor.vmDescription);
         updated = true;
      }

      if (vmEntity.getStartup() != null && vmDescriptor.startupInfo != null &&
          !Objects.equals(vmEntity.getStartup().toStartupInfo(), vmDescriptor.startupInfo)) {
         vmEntity.setStartup(new VmStartupInfoEntity(vmDescriptor.startupInfo));
         updated = true;
      }

      // Guest customization is rewritten in three cases: the entity has none, the converted
      // settings differ, or the passwords differ. havePasswordsChanged compares the decrypted
      // stored passwords with the descriptor's plain values. The new settings are encrypted before
      // they are stored. The null check on the descriptor comes first, which keeps
      // havePasswordsChanged from dereferencing null settings.
      if (vmDescriptor.vmGuestCustomizationSettings != null &&
          (vmEntity.getVmGuestCustomizationSettings() == null ||
           !Objects.equals(vmEntity.getVmGuestCustomizationSettings().toVmGuestCustomizationSettings(), vmDescriptor.vmGuestCustomizationSettings) ||
           havePasswordsChanged(vmEntity, vmDescriptor)
          )
      ) {
         VmGuestCustomizationSettings encryptedVmGuestCustomizationSettings = encryptPasswords(vmDescriptor.vmGuestCustomizationSettings);
         vmEntity.setVmGuestCustomizationSettings(new VmGuestCustomizationSettingsEntity(encryptedVmGuestCustomizationSettings));
         updated = true;
      }

      // OVF sections are compared as sets, so a reordered list with the same sections is not a
      // change. On a difference the entities are rebuilt in descriptor order and linked to this
      // VM.
      Set<OvfSection> persistentOvfSection = vmEntity.getOvfSections()
            .stream()
            .map(VmOvfSectionEntity::toVmOvfSection)
            .collect(Collectors.toSet());
      if (vmDescriptor.vmOvfSections != null) {
         Set<OvfSection> newOvfSections = new HashSet<>(vmDescriptor.vmOvfSections);
         if (!Objects.equals(persistentOvfSection, newOvfSections)) {
            List<VmOvfSectionEntity> vmOvfSectionEntityList = vmDescriptor.vmOvfSections.stream()
                  .map(x -> new VmOvfSectionEntity(x, vmEntity))
                  .collect(Collectors.toList());
            vmEntity.setOvfSections(vmOvfSectionEntityList);
            updated = true;
         }
      }

      // Replace the stored metadata when it differs from the descriptor
      Set<MetadataValue> persistentMetadata = vmEntity.getMetadata().stream()
            .map(e -> e.getMetadata().toMetadataValue())
            .collect(Collectors.toSet());
      // Same set comparison as the vApp metadata, applied to VM metadata values. updateMetadata
      // receives the descriptor values only when the sets differ.
      if (!persistentMetadata.equals(new HashSet<>(vmDescriptor.metadata.values()))) {
         vmEntity.updateMetadata(vmDescriptor.metadata.values());
         updated = true;
      }

      // We update the nics
      Set<VmNicDescriptor> persistedNics = vmEntity.getNics().stream()
            .map(e -> e.toVmNicDescriptor())
            .collect(Collectors.toSet());
      // Both sides are compared as sets of VmNicDescriptor, so reordering NICs alone is not a
      // change. A null descriptor list counts as empty on both the compare and the update.
      if (!persistedNics.equals(new HashSet<>(ObjectUtil.firstNonNull(vmDescriptor.nics, Collections.emptyList())))) {
         vmEntity.updateNics(ObjectUtil.firstNonNull(vmDescriptor.nics, Collections.emptyList()));
         updated = true;
      }

      // Update the primary NIC index
      if (!Objects.equals(vmEntity.getPrimaryNicIndex(), vmDescriptor.primaryNicIndex)) {
         vmEntity.setPrimaryNicIndex(vmDescriptor.primaryNicIndex);
         updated = true;
      }

      // We need to update vmSecurityTag
      Set<String> persistedVmSecurityTags = vmEntity.getVmSecurityTags().stream()
            .map(VmSecurityTagEntity::getTagName)
            .collect(Collectors.toSet());
      // Tags are compared by tag name only. A tag whose other fields change while its name stays
      // the same does not trigger a rewrite. A null tag list leaves the stored tags untouched.
      if (vmDescriptor.vmSecurityTags != null) {
         Set<String> newSecurityTags = vmDescriptor.vmSecurityTags.stream()
               .map(t -> t.tagName)
               .collect(Collectors.toSet());
         if (!Objects.equals(persistedVmSecurityTags, newSecurityTags)) {
            List<VmSecurityTagEntity> vmSecurityTagEntityList = vmDescriptor.vmSecurityTags.stream()
                  .map(tag -> new VmSecurityTagEntity(tag, vmEntity))
                  .collect(Collectors.toList());
            vmEntity.setVmSecurityTags(vmSecurityTagEntityList);
            updated = true;
         }
      }

      return updated;
   }

   /**
    * Decrypts the stored admin and domain-user passwords, keeping null as null, and compares them
    * with the descriptor's plain-text values. A difference in either password returns true. When
    * no settings are stored at all, the result is true. The caller must make sure
    * vmDescriptor.vmGuestCustomizationSettings is non-null.
    */
   private boolean havePasswordsChanged(VmReplicationEntity vmEntity, VappSettings.VmDescriptor vmDescriptor) {
      if (vmEntity.getVmGuestCustomizationSettings() == null) {
         return true;
      }

      String persistedAdminPass = vmEntity.getVmGuestCustomizationSettings().getAdminPassword() != null ?
            secretKeeper.decrypt(vmEntity.getVmGuestCustomizationSettings().getAdminPassword()) :
            vmEntity.getVmGuestCustomizationSettings().getAdminPassword();
      String persistedDomainPass = vmEntity.getVmGuestCustomizationSettings().getDomainUserPassword() != null ?
            secretKeeper.decrypt(vmEntity.getVmGuestCustomizationSettings().getDomainUserPassword()) :
            vmEntity.getVmGuestCustomizationSettings().getDomainUserPassword();

      String currentAdminPass = vmDescriptor.vmGuestCustomizationSettings.adminPassword;
      String currentDomainPass = vmDescriptor.vmGuestCustomizationSettings.domainUserPassword;

      return !Objects.equals(persistedAdminPass, currentAdminPass) ||
             !Objects.equals(persistedDomainPass, currentDomainPass);
   }

   /**
    * Builds a new settings object with every field copied and the admin and domain-user passwords
    * encrypted. Strings.isEmpty is true for null and "", so such passwords pass through
    * unencrypted. The arguments follow the constructor's parameter order, so adding a field means
    * updating this call in the same position.
    */
   private VmGuestCustomizationSettings encryptPasswords(VmGuestCustomizationSettings vmGuestCustomizationSettings) {
      return new VmGuestCustomizationSettings(
            vmGuestCustomizationSettings.computerName,
            vmGuestCustomizationSettings.customizationScript,
            vmGuestCustomizationSettings.resetPasswordRequired,
            Strings.isEmpty(vmGuestCustomizationSettings.adminPassword) ?
                  vmGuestCustomizationSettings.adminPassword :
                  secretKeeper.encrypt(vmGuestCustomizationSettings.adminPassword),
            vmGuestCustomizationSettings.adminPasswordAuto,
            vmGuestCustomizationSettings.adminPasswordEnabled,
            Strings.isEmpty(vmGuestCustomizationSettings.domainUserPassword) ?
                  vmGuestCustomizationSettings.domainUserPassword :
                  secretKeeper.encrypt(vmGuestCustomizationSettings.domainUserPassword),
            vmGuestCustomizationSettings.domainUserName,
            vmGuestCustomizationSettings.domainName,
            vmGuestCustomizationSettings.domainOrgUnit,
            vmGuestCustomizationSettings.useOrgSettings,
            vmGuestCustomizationSettings.joinDomainEnabled,
            vmGuestCustomizationSettings.changeSid,
            vmGuestCustomizationSettings.adminAutoLogonCount,
            vmGuestCustomizationSettings.enabled,
             vmGuestCustomizationSettings.resolutionType
      );
   }

   /**
    * Encrypts the failover and failover-test settings independently. A null side stays null rather
    * than becoming empty settings.
    */
   private VmReplicationGuestCustomizationSettings encryptPasswords(VmReplicationGuestCustomizationSettings guestCustomization) {
      return new VmReplicationGuestCustomizationSettings(
            Optional.ofNullable(guestCustomization.failoverSettings).map(this::encryptPasswords).orElse(null),
            Optional.ofNullable(guestCustomization.failoverTestSettings).map(this::encryptPasswords).orElse(null)
      );
   }

   /**
    * Runs without its own transaction annotation, inside whatever transaction the caller holds. An
    * absent destination org is passed as an empty string, and each site type is passed as its enum
    * name or as null when absent.
    */
   public List<VmReplication> listReplicationsForSummary(boolean isAdmin, String owner, Optional<String> destinationOrg,
         Optional<SiteType> sourceSiteType, Optional<SiteType> destinationSiteType) {
      return vmRepo.findByDestOrgAndSourceSiteTypeAndDestSiteType(isAdmin, owner, destinationOrg.orElse(""),
            sourceSiteType.map(t -> t.name()).orElse(null), destinationSiteType.map(t -> t.name()).orElse(null)).stream()
            .map(r -> r.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * Both site sets must be non-empty. If either is empty, the result is an empty list and no
    * query runs.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findByOwnerAndSourceSitesAndDestSites(String owner, Set<String> sourceSites, Set<String> destSites) {
      if (sourceSites.isEmpty() || destSites.isEmpty()) {
         return Collections.emptyList();
      }

      return vmRepo.findByOwnerAndSourceSitesAndDestSites(owner, sourceSites, destSites).stream()
            .map(e -> e.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * The admin flag, source site and source org go straight to the repository, and each returned
    * entity is converted.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findBySourceSiteAndSourceOrg(boolean isAdmin, String sourceSite, String sourceOrg) {
      return vmRepo.findBySourceSiteAndSourceOrg(isAdmin, sourceSite, sourceOrg).stream()
            .map(e -> e.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * Lists replications that use the given SLA profile, with owner scoping decided in the
    * repository query by isAdmin.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findBySlaProfileId(boolean isAdmin, String owner, String slaProfileId) {
      return vmRepo.findBySlaProfileId(isAdmin, owner, slaProfileId).stream()
            .map(e -> e.toVmReplication())
            .collect(Collectors.toList());
   }

   /**
    * Combines two lists: replications whose destination org matches, then those whose source org
    * matches. The second list is kept only for replications of type C2V. The lists are appended
    * without a de-duplication step.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findBySlaProfileIdAndOrg(boolean isAdmin, String owner, String slaProfileId, String org) {
      List<VmReplication> result = new ArrayList<>();
      result.addAll(
            vmRepo.findBySlaProfileIdAndDestinationOrg(isAdmin, owner, slaProfileId, org).stream()
            .map(e -> e.toVmReplication())
            .collect(Collectors.toList())
      );
      result.addAll(
            vmRepo.findBySlaProfileIdAndSourceOrg(isAdmin, owner, slaProfileId, org).stream()
            .map(e -> e.toVmReplication())
            .filter(r -> r.type == VmReplication.ReplicationType.C2V)
            .collect(Collectors.toList())
      );
      return result;
   }

   /**
    * Builds failover and failover-test network settings at both vApp and VM level. Stored settings
    * are converted per failover type. A type with nothing stored is built from Optional.empty, so
    * both keys are always present in each map. VM-level settings also receive the guest
    * customization stored for that type and a flag telling whether the replication is C2C,
    * resolved from the vApp's source and destination info.
    */
   @Transactional(readOnly = true)
   public VmReplicationNetworkSettings getNetworkSettings(String replicationId) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      VAppReplicationEntity vAppReplicationEntity = vmReplicationEntity.getVAppReplication();

      Map<VAppNetworkSettingsEntity.FailoverType, VAppNetworkSettings> typeToVAppNetworkSettings = new HashMap<>();
      // put overwrites existing entries, so if two stored entities share a failover type, the last
      // one iterated wins.
      vAppReplicationEntity.getNetworkSettings().stream().forEach(entity ->
            typeToVAppNetworkSettings.put(entity.getType(), NetworkingUtil.buildVAppNetworkSettings(vAppReplicationEntity, Optional.of(entity))));
      if (typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER) == null) {
         typeToVAppNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER, NetworkingUtil.buildVAppNetworkSettings(vAppReplicationEntity, Optional.empty()));
      }
      if (typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST) == null) {
         typeToVAppNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST, NetworkingUtil.buildVAppNetworkSettings(vAppReplicationEntity, Optional.empty()));
      }

      Set<VmNetworkSettingsEntity> vmNetworkSettingsEntities = vmReplicationEntity.getNetworkSettings();

      VmReplication.ReplicationType replicationType = VmReplicationEntity.resolveReplicationType(vAppReplicationEntity.getSourceVAppInfoEntity(),vAppReplicationEntity.getDestinationVAppInfoEntity());
      boolean isC2C = replicationType == VmReplication.ReplicationType.C2C;

      Map<VAppNetworkSettingsEntity.FailoverType, VmNetworkSettings> typeToVmNetworkSettings = new HashMap<>();
      // Guest customization overrides are keyed by failover type. Two stored entries of the same
      // type make toMap throw IllegalStateException.
      Map<VAppNetworkSettingsEntity.FailoverType, VmGuestCustomizationSettings> typeToGuestCustOverride =
               vmReplicationEntity.getGuestCustomization().stream().collect(Collectors.toMap(VmGuestCustomizationEntity::getType, VmGuestCustomizationEntity::getSettings));
      vmNetworkSettingsEntities.stream().forEach(entity ->
               typeToVmNetworkSettings.put(entity.getType(), NetworkingUtil.buildVmNetworkSettings(vmReplicationEntity, Optional.of(entity), Optional.ofNullable(typeToGuestCustOverride.get(entity.getType())), isC2C)));
      if (typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER) == null) {
         typeToVmNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER,
               NetworkingUtil.buildVmNetworkSettings(vmReplicationEntity, Optional.empty(), Optional.ofNullable(typeToGuestCustOverride.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER)), isC2C));
      }
      if (typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST) == null) {
         typeToVmNetworkSettings.put(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST,
               NetworkingUtil.buildVmNetworkSettings(vmReplicationEntity, Optional.empty(), Optional.ofNullable(typeToGuestCustOverride.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)), isC2C));
      }

      return buildVmReplicationNetworkSettings(typeToVAppNetworkSettings, typeToVmNetworkSettings);
   }

   @Transactional(readOnly = true)
   public boolean isDmBasedReplication(String replicationId) {
      // Only the H4DM engine counts. An unknown id or a missing engine yields false rather than an
      // exception.
      return vmRepo.getDataEngineById(replicationId).map(de -> DataEngine.H4DM == de).orElse(false);
   }

   @Transactional(readOnly = true)
   public Optional<DataEngine> getDataEngine(String replicationId) {
      return vmRepo.getDataEngineById(replicationId);
   }

   /**
    * Pairs the vApp-level and VM-level settings of each failover type. A type gets a
    * FailoverNetworkSettings when either side is present, and null only when both are absent.
    * Example: a FAILOVER vApp entry with no VM entry gives FailoverNetworkSettings(vAppSettings,
    * null).
    */
   protected static VmReplicationNetworkSettings buildVmReplicationNetworkSettings(Map<VAppNetworkSettingsEntity.FailoverType, VAppNetworkSettings> typeToVAppNetworkSettings,
                                                                                   Map<VAppNetworkSettingsEntity.FailoverType, VmNetworkSettings> typeToVmNetworkSettings) {
      VmReplicationNetworkSettings.FailoverNetworkSettings failoverNetworkSettings = null;
      VAppNetworkSettings vAppFailoverNetworkSettings = typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER);
      VmNetworkSettings vmFailoverNetworkSettings = typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER);
      if (vAppFailoverNetworkSettings != null || vmFailoverNetworkSettings != null) {
         failoverNetworkSettings = new VmReplicationNetworkSettings.FailoverNetworkSettings(vAppFailoverNetworkSettings, vmFailoverNetworkSettings);
      }

      VmReplicationNetworkSettings.FailoverNetworkSettings failoverTestNetworkSettings = null;
      VAppNetworkSettings vAppFailoverTestNetworkSettings = typeToVAppNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST);
      VmNetworkSettings vmFailoverTestNetworkSettings = typeToVmNetworkSettings.get(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST);
      if (vAppFailoverTestNetworkSettings != null || vmFailoverTestNetworkSettings != null) {
         failoverTestNetworkSettings = new VmReplicationNetworkSettings.FailoverNetworkSettings(vAppFailoverTestNetworkSettings, vmFailoverTestNetworkSettings);
      }

      return new VmReplicationNetworkSettings(failoverNetworkSettings, failoverTestNetworkSettings);
   }

   /**
    * Applies the vApp-level settings and then the VM-level settings from the same request. A
    * failover kind the request omits is passed as null at both levels. Validation runs only when a
    * provider type is given, and it runs after both updates, so it checks the new settings against
    * destOrgVdcNetworks.
    */
   @Transactional
   public void updateNetworkSettings(String replicationId, VmReplicationNetworkSettings vmReplicationNetworkSettings, List<NetworkInfo> destOrgVdcNetworks, String destVdcNetworkProviderType) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      VAppReplicationEntity vAppReplicationEntity = vmReplicationEntity.getVAppReplication();
      vAppReplicationEntity.updateNetworkSettings(
            vmReplicationNetworkSettings.failoverSettings != null ? vmReplicationNetworkSettings.failoverSettings.vAppNetworkSettings : null,
            vmReplicationNetworkSettings.failoverTestSettings != null ? vmReplicationNetworkSettings.failoverTestSettings.vAppNetworkSettings : null
      );
      vmReplicationEntity.updateNetworkSettings(
            vmReplicationNetworkSettings.failoverSettings != null ? vmReplicationNetworkSettings.failoverSettings.vmNetworkSettings : null,
            vmReplicationNetworkSettings.failoverTestSettings != null ? vmReplicationNetworkSettings.failoverTestSettings.vmNetworkSettings : null
      );
      if (destVdcNetworkProviderType != null) {
         NetworkingUtil.validateNetworkSettings(vmReplicationEntity, vAppReplicationEntity, destOrgVdcNetworks, destVdcNetworkProviderType);
      }
   }


   /**
    * Returns the ids of replications whose source VM is flagged as encrypted, exactly as the
    * repository yields them.
    */
   @Transactional(readOnly = true)
   public Set<String> findIdsWithEncryptedSourceVm() {
      return vmRepo.findIdsWithEncryptedSourceVm();
   }

   /**
    * Returns the compute placement policy ids across replications as the repository query yields
    * them.
    */
   @Transactional(readOnly = true)
   public List<UUID> findAllUniqueComputePlacementPolicies() {
      return vmRepo.findAllUniqueComputePlacementPolicies();
   }

   @Transactional(readOnly = true)
   public List<UUID> findAllUniqueComputeSizingPolicies() {
      return vmRepo.findAllUniqueComputeSizingPolicies();
   }

   /**
    * pagedInClause receives the id set, 100, a query for each group of ids and a collector
    * building id → ReplicationIdsAndTypes. Collectors.toMap throws IllegalStateException if one id
    * is returned twice.
    */
   @Transactional(readOnly = true)
   public Map<String, ReplicationIdsAndTypes> findByOwnerAndReplicationIds(String owner, boolean isAdmin, Set<String> replicationIds) {
      return pagingUtil.pagedInClause(replicationIds, 100,
            ids -> vmRepo.findAllRepIdsAndTypesByOwnerAndIds(isAdmin, owner, ids),
            Collectors.toMap(p -> p.getId(), this::toReplicationIdsAndTypes));
   }

   /**
    * Same call pattern as findByOwnerAndReplicationIds, but groups the results by vApp replication
    * id into sets. A vApp with no visible VMs is absent from the map.
    */
   @Transactional(readOnly = true)
   public Map<String, Set<ReplicationIdsAndTypes>> findByOwnerAndVappReplicationIds(String owner, boolean isAdmin, Set<String> vappReplicationIds) {
      return pagingUtil.pagedInClause(vappReplicationIds, 100,
            ids -> vmRepo.findAllRepIdsAndTypesByOwnerAndVappRepIds(isAdmin, owner, ids),
            Collectors.groupingBy(p -> p.getVappReplicationId(), Collectors.mapping(this::toReplicationIdsAndTypes, Collectors.toSet())));
   }

   /**
    * A present, non-blank org name selects the destination-org query, which receives the sanitize
    * flag. Otherwise all replications started before the cutoff are read and sanitize is unused.
    * startedBefore is epoch milliseconds, and the start times are returned as epoch milliseconds
    * as well.
    */
   @Transactional(readOnly = true)
   public List<ActivitySummaryDetails> getActivitySummaryDetails(Optional<String> orgName, long startedBefore, boolean sanitize) {
      return (ObjectUtil.isNotBlank(orgName)
            ? vmRepo.findAllRepIdsAndSourceOrgByDestinationOrg(new Date(startedBefore), orgName.get(), sanitize)
            : vmRepo.findAllRepIdsAndSourceOrg(new Date(startedBefore)))
            .stream()
            .map(r -> new ActivitySummaryDetails(r.getId(), r.getSourceOrg(), r.getDestinationOrg(), r.getManagerReplicationId(), r.getStartTime().getTime(), true))
            .collect(Collectors.toList());
   }

   /**
    * Chooses between the destination-org query and the unscoped query in the same way as
    * getActivitySummaryDetails. It maps each projection to a report row with names, ids, sites and
    * orgs on both sides and the start time in epoch milliseconds.
    */
   @Transactional(readOnly = true)
   public List<RpoComplianceReportReplicationDetails> getRpoComplianceReportReplicationDetails(Optional<String> destinationOrgName, boolean sanitize, long startedBefore) {
      return (ObjectUtil.isNotBlank(destinationOrgName)
            ? vmRepo.findAllRepIdsAndVmVappNameAndSourceSiteByDestinationOrg(new Date(startedBefore), destinationOrgName.get(), sanitize)
            : vmRepo.findAllRepIdsAndVmVappNameAndSourceSite(new Date(startedBefore)))
            .stream()
            .map(r -> new RpoComplianceReportReplicationDetails(r.getId(), r.getVmName(), r.getVmId(), r.getVappName(), r.getVappId(),
                  r.getSourceSite(), r.getSourceOrg(), r.getDestinationSite(), r.getDestinationOrg(), r.getManagerReplicationId(), r.getStartTime().getTime(), true))
            .collect(Collectors.toList());
   }

   /**
    * The stored string must be a RecoveryState constant name. RecoveryState.valueOf throws
    * IllegalArgumentException for any other value and NullPointerException for null.
    */
   @Transactional(readOnly = true)
   public RecoveryState getRecoveryState(String replicationId) {
      return RecoveryState.valueOf(vmRepo.findById(replicationId)
            .orElseThrow(() -> new VmReplicationNotFoundException(replicationId))
            .getRecoveryState());
   }

   /**
    * Same pagedInClause pattern as findByOwnerAndReplicationIds, converting every returned entity
    * into one flat list.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findAllByIds(Set<String> replicationIds, String owner, boolean isAdmin) {
      return pagingUtil.pagedInClause(replicationIds, 100, pagedIds ->
            vmRepo.findAllByIdsAndOwner(pagedIds, owner, isAdmin),
            Collectors.mapping(VmReplicationEntity::toVmReplication, Collectors.toList()));
   }

   /**
    * Like findAllByIds, but selected by parent vApp replication ids, so one input id can yield
    * many VMs.
    */
   @Transactional(readOnly = true)
   public List<VmReplication> findAllByVappReplicationIds(Set<String> vappReplicationIds, String owner, boolean isAdmin) {
      return pagingUtil.pagedInClause(vappReplicationIds, 100, pagedIds ->
            vmRepo.findAllByVappReplicationIdsAndOwner(pagedIds, owner, isAdmin),
            Collectors.mapping(VmReplicationEntity::toVmReplication, Collectors.toList()));
   }

   /**
    * For each failover type, one stored guest customization of that type is taken through findAny
    * and returned with resolution type "EXPLICIT". A type with nothing stored yields null for that
    * side.
    */
   @Transactional(readOnly = true)
   public VmReplicationGuestCustomizationSettings getGuestCustomization(String replicationId) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));

      VmGuestCustomizationSettings failoverGC = vmReplicationEntity.getGuestCustomization()
            .stream().filter(e -> e.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER)
            .map(VmGuestCustomizationEntity::getSettings)
            .map(gcs -> gcs.withResolutionType("EXPLICIT"))
            .findAny().orElse(null);

      VmGuestCustomizationSettings testGC = vmReplicationEntity.getGuestCustomization()
            .stream().filter(e -> e.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)
            .map(VmGuestCustomizationEntity::getSettings)
            .map(gcs -> gcs.withResolutionType("EXPLICIT"))
            .findAny().orElse(null);

      return new VmReplicationGuestCustomizationSettings(failoverGC, testGC);
   }

   /**
    * Ids with no row are simply absent from the map, because findAllById returns only the entities
    * it finds. Each present id gets both failover sides, resolved the same way as in
    * getGuestCustomization.
    */
   @Transactional(readOnly = true)
   public Map<String, VmReplicationGuestCustomizationSettings> getBulkGuestCustomization(List<String> replicationIds) {
      Map<String, VmReplicationGuestCustomizationSettings> replIdToSettings = new HashMap<>();
      List<VmReplicationEntity> vmReplicationEntities = vmRepo.findAllById(replicationIds);
      vmReplicationEntities.stream().forEach(vmReplicationEntity -> {
         VmGuestCustomizationSettings failoverGC = vmReplicationEntity.getGuestCustomization()
               .stream().filter(e -> e.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER)
               .map(VmGuestCustomizationEntity::getSettings)
               .map(gcs -> gcs.withResolutionType("EXPLICIT"))
               .findAny().orElse(null);

         VmGuestCustomizationSettings testGC = vmReplicationEntity.getGuestCustomization()
               .stream().filter(e -> e.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)
               .map(VmGuestCustomizationEntity::getSettings)
               .map(gcs -> gcs.withResolutionType("EXPLICIT"))
               .findAny().orElse(null);

         replIdToSettings.put(vmReplicationEntity.getId(), new VmReplicationGuestCustomizationSettings(failoverGC, testGC));
      });
      return replIdToSettings;
   }

   /**
    * Passwords are encrypted through encryptPasswords before the entity update, so plain-text
    * values from the request are not handed to the entity.
    */
   @Transactional
   public void updateGuestCustomization(String replicationId, VmReplicationGuestCustomizationSettings guestCustomization) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      vmReplicationEntity.updateGuestCustomization(encryptPasswords(guestCustomization));
   }

   /**
    * Points the replication at a new rt VM, clears the independent disk VM moref, and rebuilds the
    * disk set from the given disks. An existing disk entity with the same uuid is reused with its
    * old values, a new uuid gets a fresh entity, and stored disks that are not listed are dropped.
    * Example: stored {A, B} and given {B, C} leave B with its stored placement plus a new C.
    */
   @Transactional
   public VmReplication updateRtVmAndDisks(String replicationId, String rtVmId, List<ReplicationDiskInfo> disks) {
      VmReplicationEntity vmReplicationEntity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));

      vmReplicationEntity.setRtVmId(rtVmId);

      // Clear the independent disk VM reference
      vmReplicationEntity.setIndependentDiskVmMoref(null);

      // The uuid map must be built before clear(), because clear empties the very collection the
      // existing entities are read from.
      Map<String, ReplicationDiskEntity> diskEntityMap = vmReplicationEntity.getDisks().stream()
            .collect(Collectors.toMap(d -> d.getUuid(), d -> d));

      vmReplicationEntity.getDisks().clear();
      for (ReplicationDiskInfo disk : disks) {
         ReplicationDiskEntity diskEntity = diskEntityMap.get(disk.uuid);
         if (diskEntity == null) {
            diskEntity = new ReplicationDiskEntity(disk.uuid, disk.diskKey, disk.datastore, disk.datastoreMoref, disk.storageProfile,
                  disk.diskEncrypted, vmReplicationEntity);
         }
         vmReplicationEntity.getDisks().add(diskEntity);
      }

      // Saves explicitly and converts the returned entity, so the result reflects the rebuilt disk
      // set.
      return vmRepo.save(vmReplicationEntity).toVmReplication();
   }

   @Transactional
   public VmReplication updateUseRtVm(String replicationId, boolean useRtVm) {
      // Sets the flag on the managed entity, and the returned conversion already shows the new
      // value.
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      entity.setUseRtVm(useRtVm);
      return entity.toVmReplication();
   }

   /**
    * Synchronizes the stored recovered NICs with the given list by NIC index. An empty list
    * removes every stored NIC. Otherwise, matching indices are updated in place, stored NICs whose
    * index is not listed are removed, and listed indices with no stored NIC are added.
    */
   @Transactional
   public void updateRecoveredNicInfo(String replicationId, List<RecoveredNicInfo> nics) {
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      Set<VmRecoveredNicEntity> storedNics = entity.getRecoveredNics();
      if (nics.isEmpty()) {
         entity.getRecoveredNics().clear();
         return;
      }

      // NICs are keyed by index. Two entries with the same nicIndex make toMap throw
      // IllegalStateException before anything changes.
      Map<Integer, RecoveredNicInfo> nicsMap = nics.stream().collect(Collectors.toMap(n -> n.nicIndex, Function.identity()));

      if (!storedNics.isEmpty()) {
         Iterator<VmRecoveredNicEntity> it = storedNics.iterator();
         while (it.hasNext()) {
            VmRecoveredNicEntity storedNic = it.next();
            // remove both fetches and consumes the entry, so after the loop nicsMap holds only the
            // new indices. Example: stored {0, 1} and given {1, 2}: 0 is removed, 1 is updated,
            // and 2 remains to be added.
            RecoveredNicInfo nicInfo = nicsMap.remove(storedNic.getNicIndex());
            if (nicInfo == null) {
               // Removal goes through the iterator, because removing from storedNics directly
               // while iterating would throw ConcurrentModificationException.
               it.remove();
               continue;
            }
            // Update field in case it was updated
            storedNic.setIsFailover(nicInfo.isFailover);
            storedNic.setMacAddress(nicInfo.macAddress);
            storedNic.setNetworkAdapterType(nicInfo.networkAdapterType);
         }
      }
      // New NICs are added to the same managed set the entity returned, which links them to this
      // replication.
      nicsMap.values().stream()
            .map(n -> new VmRecoveredNicEntity(n, entity))
            .forEach(storedNics::add);
   }

   @Transactional(readOnly = true)
   public List<RecoveredNicInfo> getRecoveredNicsInfo(String replicationId) {
      // An unknown id throws VmReplicationNotFoundException. Otherwise every stored recovered NIC
      // is returned in the set's iteration order.
      VmReplicationEntity entity = vmRepo.findById(replicationId).orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
      return entity.getRecoveredNics().stream()
            .map(this::toRecoveredNicInfo)
            .collect(Collectors.toList());
   }

   private RecoveredNicInfo toRecoveredNicInfo(VmRecoveredNicEntity entity) {
      return new RecoveredNicInfo(
            entity.getIsFailover(),
            entity.getNicIndex(),
            entity.getMacAddress(),
            entity.getNetworkAdapterType()
      );
   }

   /**
    * Copies the projection's id, vApp replication id, migration flag, C2V flag and data engine
    * into the value type used by both bulk lookups.
    */
   private ReplicationIdsAndTypes toReplicationIdsAndTypes(ReplicationIdsAndTypesProjection projection) {
      return new ReplicationIdsAndTypes(
            projection.getId(),
            projection.getVappReplicationId(),
            projection.getIsMigration(),
            projection.getIsC2V(),
            projection.getDataEngine()
      );
   }

   /**
    * Case-insensitive exact match: the column is lowered in SQL and the argument in Java. owner
    * must be non-null, because toLowerCase is called when the predicate is built.
    */
   protected static Specification<VmReplicationEntity> byOwner(String owner) {
      return (root, query, builder) -> builder.equal(builder.lower(root.get("owner")), owner.toLowerCase());
   }

   protected static Specification<VmReplicationEntity> byVmId(String vmId) {
      return (root, query, builder) -> builder.equal(root.get("vmId"), vmId);
   }

   /**
    * Case-insensitive substring match. Example: "web" matches "MyWebServer" through LIKE '%web%'
    * on the lowered name.
    */
   protected static Specification<VmReplicationEntity> byVmName(String vmName) {
      return (root, query, builder) -> builder.like(builder.lower(root.get("vmName")), "%" + vmName.toLowerCase() + "%");
   }

   protected static Specification<VmReplicationEntity> byStorageProfile(String storageProfile) {
      return (root, query, builder) -> builder.equal(root.get("storageProfile"), storageProfile);
   }

   protected static Specification<VmReplicationEntity> bySourceVimInstanceUuid(String id) {
      return (root, query, builder) -> builder.equal(root.get("sourceVimServerUuid"), id);
   }

   protected static Specification<VmReplicationEntity> byVimInstanceUuid(String id) {
      return (root, query, builder) -> builder.equal(root.get("vimServerUuid"), id);
   }

   /**
    * Matches when the replication's own datastore moref equals the value, or when any of its disks
    * uses it. The disk check is an EXISTS subquery correlated on the disk's vmReplication and the
    * outer row's id.
    */
   protected static Specification<VmReplicationEntity> byDatastoreMoref(String datastoreMoref) {
      return (root, query, builder) -> {
         Subquery<ReplicationDiskEntity> subquery = query.subquery(ReplicationDiskEntity.class);
         Root<ReplicationDiskEntity> subqueryRoot = subquery.from(ReplicationDiskEntity.class);

         Predicate replicationPredicate = builder.equal(subqueryRoot.get("vmReplication"), root.get("id"));
         Predicate datastoreDiskPredicate = builder.equal(subqueryRoot.get("datastoreMoref"), datastoreMoref);
         subquery.select(subqueryRoot).where(replicationPredicate, datastoreDiskPredicate);

         return builder.or(
               builder.equal(root.get("datastoreMoref"), datastoreMoref),
               builder.exists(subquery)
         );
      };
   }

   /**
    * Same structure as byDatastoreMoref, but compares datastore ids at both the replication level
    * and the disk level.
    */
   protected static Specification<VmReplicationEntity> byDatastore(String datastore) {
      return (root, query, builder) -> {
         Subquery<ReplicationDiskEntity> subquery = query.subquery(ReplicationDiskEntity.class);
         Root<ReplicationDiskEntity> subqueryRoot = subquery.from(ReplicationDiskEntity.class);

         Predicate replicationPredicate = builder.equal(subqueryRoot.get("vmReplication"), root.get("id"));
         Predicate datastoreDiskPredicate = builder.equal(subqueryRoot.get("datastore"), datastore);
         subquery.select(subqueryRoot).where(replicationPredicate, datastoreDiskPredicate);

         return builder.or(
               builder.equal(root.get("datastore"), datastore),
               builder.exists(subquery)
         );
      };
   }

   protected static Specification<VmReplicationEntity> byVmRecoveredVmId(String id) {
      return (root, query, builder) -> builder.equal(root.get("recoveredVmId"), id);
   }

   protected static Specification<VmReplicationEntity> bySourceSite(String sourceSite) {
      return (root, query, builder) -> bySourceSitePredicate(root, builder, sourceSite);
   }

   /**
    * Exposed as a bare predicate so that replicationsVcPeer can OR it with the destination-site
    * predicate inside one specification.
    */
   protected static Predicate bySourceSitePredicate(Root<VmReplicationEntity> root, CriteriaBuilder builder, String sourceSite) {
      return builder.equal(root.get("vAppReplication").get("sourceVAppInfo").get("source").get("site"), sourceSite);
   }

   protected static Specification<VmReplicationEntity> bySourceSiteType(String sourceSiteType) {
      return (root, query, builder) ->
              builder.equal(root.get("vAppReplication").get("sourceVAppInfo").get("source").get("typeid"), sourceSiteType);
   }

   protected static Specification<VmReplicationEntity> byDestinationSite(String destinationSite) {
      return (root, query, builder) -> byDestinationSitePredicate(root, builder, destinationSite);
   }

   /**
    * Bare predicate counterpart of byDestinationSite, used in replicationsVcPeer's OR with the
    * source site.
    */
   protected static Predicate byDestinationSitePredicate(Root<VmReplicationEntity> root, CriteriaBuilder builder, String destinationSite) {
      return builder.equal(
              root.get("vAppReplication").get("destinationVAppInfo").get("destination").get("site"),
              destinationSite);
   }

   /**
    * Used both for the query's destination site type and for the "vcenter" restriction that
    * non-admin vim uuid filters add.
    */
   protected static Specification<VmReplicationEntity> byDestinationSiteType(String destinationSiteType) {
      return (root, query, builder) -> byDestinationSiteTypePredicate(root, builder, destinationSiteType);
   }

   protected static Predicate byDestinationSiteTypePredicate(Root<VmReplicationEntity> root, CriteriaBuilder builder, String destinationSiteType) {
      return builder.equal(
              root.get("vAppReplication").get("destinationVAppInfo").get("destination").get("typeid"),
              destinationSiteType);
   }

   /**
    * Substring match on the source org, ignoring case. This differs from the exact source-org
    * match that replicationsPeer adds for non-admin peers.
    */
   protected static Specification<VmReplicationEntity> bySourceOrg(String sourceOrg) {
      return (root, query, builder) -> builder.like(builder.lower(builder.lower(root.get("vAppReplication").get("sourceVAppInfo").get("sourceOrg"))), "%" + sourceOrg.toLowerCase() + "%");
   }

   /**
    * Case-insensitive substring match on the source VDC name, for example "prod" matches
    * "Prod-VDC".
    */
   protected static Specification<VmReplicationEntity> bySourceVdcName(String name) {
      return (root, query, builder) -> builder.like(builder.lower(root.get("vAppReplication").get("sourceVAppInfo").get("sourceVdcName")), "%" + name.toLowerCase() + "%");
   }

   protected static Specification<VmReplicationEntity> bySourceVdcId(UUID id) {
      return (root, query, builder) -> builder.equal(root.get("vAppReplication").get("sourceVAppInfo").get("sourceVdcId"), id);
   }

   protected static Specification<VmReplicationEntity> byDestinationVdcId(UUID id) {
      return (root, query, builder) -> builder.equal(root.get("vAppReplication").get("destinationVAppInfo").get("destinationVdcId"), id);
   }

   protected static Specification<VmReplicationEntity> byDestinationVdcName(String name) {
      return (root, query, builder) -> builder.like(builder.lower(root.get("vAppReplication").get("destinationVAppInfo").get("destinationVdcName")), "%" + name.toLowerCase() + "%");
   }

   /**
    * Case-insensitive substring match on the destination org name, despite the parameter being
    * called id.
    */
   protected static Specification<VmReplicationEntity> byDestinationOrg(String id) {
      return (root, query, builder) -> builder.like(builder.lower(builder.lower(root.get("vAppReplication").get("destinationVAppInfo").get("destinationOrg"))), "%"+id.toLowerCase()+"%");
   }

   /**
    * Reads the migration flag from the parent vApp replication rather than from the VM row.
    */
   protected static Specification<VmReplicationEntity> byReplicationType(boolean isMigration) {
      return (root, query, builder) -> builder.equal(root.get("vAppReplication").get("isMigration"), isMigration);
   }

   protected static Specification<VmReplicationEntity> bySlaProfileId(String slaProfileId) {
      return (root, query, builder) -> builder.equal(root.get("slaProfile").get("id"), slaProfileId);
   }

   protected static Specification<VmReplicationEntity> bySlaProfileDisplayName(String slaProfileDisplayName) {
      return (root, query, builder) -> builder.equal(root.get("slaProfile").get("displayName"), slaProfileDisplayName);
   }

   /**
    * IN predicate on the replication id, with the list passed as given.
    */
   protected static Specification<VmReplicationEntity> byIds(List<String> ids) {
      return (root, query, builder) -> root.get("id").in(ids);
   }

   /**
    * Inclusive upper bound on lastUpdated. The argument is epoch milliseconds turned into a Date.
    */
   protected static Specification<VmReplicationEntity> byLastUpdatedBefore(Long time) {
      return (root, query, builder) -> builder.lessThanOrEqualTo(root.get("lastUpdated"), new Date(time));
   }

   protected static Specification<VmReplicationEntity> byLastUpdatedAfter(Long time) {
      return (root, query, builder) -> builder.greaterThanOrEqualTo(root.get("lastUpdated"), new Date(time));
   }

   /**
    * The column holds a string and is compared with state.toString().
    */
   protected static Specification<VmReplicationEntity> byRecoveryState(RecoveryState state) {
      return (root, query, builder) -> builder.equal(root.get("recoveryState"), state.toString());
   }

   protected static Specification<VmReplicationEntity> byH4ReplicationIds(Collection<String> ids) {
      return (root, query, builder) -> root.get("managerReplicationId").in(ids);
   }

   /**
    * Rows with no manager replication id. applyQueryFilters ORs this with byH4ReplicationIds for
    * RED or UNKNOWN filters.
    */
   protected static Specification<VmReplicationEntity> byNullH4ReplicationId() {
      return (root, query, builder) -> root.get("managerReplicationId").isNull();
   }

   /**
    * The data engine is read from the parent vApp replication, so every VM of a vApp shares it.
    */
   protected static Specification<VmReplicationEntity> byDataEngine(DataEngine dataEngine) {
      return (root, query, builder) -> builder.equal(root.get("vAppReplication").get("dataEngine"), dataEngine);
   }

   /**
    * The template flag is read from the vApp's source info. applyQueryFilters adds
    * byIsTemplate(false) unless templates are requested.
    */
   protected static Specification<VmReplicationEntity> byIsTemplate(boolean isTemplate) {
      return (root, _query, builder) -> builder.equal(root.get("vAppReplication").get("sourceVAppInfo").get("isTemplate"), isTemplate);
   }

   protected static Specification<VmReplicationEntity> byUsesRtVm(boolean usesRtVm) {
      return (root, query, builder) -> builder.equal(root.get("useRtVm"), usesRtVm);
   }

   protected static Specification<VmReplicationEntity> byRtVmId(String rtVmId) {
      return (root, _query, builder) -> builder.equal(root.get("rtVmId"), rtVmId);
   }

}
