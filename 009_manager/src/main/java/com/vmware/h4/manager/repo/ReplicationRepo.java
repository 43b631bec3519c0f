package com.vmware.h4.manager.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.DeletedReplicationEntity;
import com.vmware.h4.manager.model.DeletedReplicationRepository;
import com.vmware.h4.manager.model.RecoveredDiskEntity;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.manager.model.ReplicationOverallHealthDetails;
import com.vmware.h4.manager.model.ReplicationSettingsEntity;
import com.vmware.h4.manager.model.ReplicatorEntity;
import com.vmware.h4.manager.model.ReplicatorRepository;
import com.vmware.h4.manager.model.RetentionRuleEntity;
import com.vmware.h4.manager.util.StateResolver;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class ReplicationRepo.
 */
@Repository
public class ReplicationRepo {

   /** The repo. */
   @Autowired
   protected ReplicationRepository repo;

   /** The replicator repo. */
   @Autowired
   protected ReplicatorRepository replicatorRepo;

   /** The deleted repo. */
   @Autowired
   protected DeletedReplicationRepository deletedRepo;

   /** The destination state repo. */
   @Autowired
   protected DestinationStateRepo destinationStateRepo;

   /** The source state repo. */
   @Autowired
   protected SourceStateRepo sourceStateRepo;

   /** The runtime config. */
   @Autowired
   protected RuntimeConfig runtimeConfig;

   /** The state resolver. */
   @Autowired
   protected StateResolver stateResolver;

   /** The paging util. */
   @Autowired
   protected PagingUtil pagingUtil;

   /** The Constant DEFAULT_SORT. */
   protected final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "lastUpdated");

   /** The Constant SPEC_TRUE. */
   public static final Specification<ReplicationEntity> SPEC_TRUE = (root, query, builder) -> builder.and();

   /**
    * Adds a replication.
    *
    * @param replicationInfo the replication info
    * @param excludedDisks the excluded disks
    */
   @Transactional
   public void add(ReplicationInfo replicationInfo, Set<UUID> excludedDisks) {
      // Optional.get throws NoSuchElementException when either replicator is not registered, and
      // that happens before anything is saved.
      ReplicatorEntity sourceReplicator = replicatorRepo.findByInstanceId(replicationInfo.settings.sourceLocation.replicatorId).get();
      ReplicatorEntity destinationReplicator = replicatorRepo.findByInstanceId(replicationInfo.settings.destinationLocation.replicatorId).get();

      ReplicationEntity toBeStored = new ReplicationEntity(replicationInfo, sourceReplicator, destinationReplicator);
      toBeStored.setExcludedDisks(excludedDisks);

      repo.save(toBeStored);
   }

   /**
    * Update initial sync time.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param initialSyncTime the initial sync time
    * @return the replication info
    */
   @Transactional
   public ReplicationInfo updateInitialSyncTime(String replicationId, String owner, boolean isAdmin, long initialSyncTime) {
      // Any value at or below zero clears the time. The list overload below clears only on exactly
      // zero, so a negative value there is stored as a date before 1970.
      return update(replicationId, owner, isAdmin,
                    e -> e.getSettings().setInitialSyncTime(initialSyncTime > 0 ? new Date(initialSyncTime) : null));
   }

   /**
    * Update initial sync time.
    *
    * @param replicationIds the replication ids
    * @param owner the owner
    * @param isAdmin the is admin
    * @param initialSyncTime the initial sync time
    */
   @Transactional
   public void updateInitialSyncTime(List<String> replicationIds, String owner, boolean isAdmin, long initialSyncTime) {
      // Ids are sent in batches of 100 per update call, e.g. 250 ids give three calls of 100, 100
      // and 50.
      pagingUtil.pagedInClause(replicationIds, 100,
               pagedReplications -> repo.updateInitialSyncTime(pagedReplications, owner, isAdmin,
                                          // change the value to null if initialSyncTime is 0
                                          initialSyncTime == 0 ? null : new Date(initialSyncTime)));
   }

   /**
    * Update replication settings.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param description the description
    * @param rpo the rpo
    * @param dataConnectionType the data connection type
    * @param quiesced the quiesced
    * @param retentionPolicy the retention policy
    * @param initialSyncTime the initial sync time
    * @return the replication info
    */
   @Transactional
   public ReplicationInfo updateReplicationSettings(String replicationId, String owner, boolean isAdmin,
                                                    String description, Integer rpo,
                                                    LwdConnectionType dataConnectionType, Boolean quiesced,
                                                    RetentionPolicy retentionPolicy, Long initialSyncTime) {
      // No explicit save follows any of these changes; they rely on the entity staying managed
      // within the surrounding transaction and being flushed on commit.
      return update(replicationId, owner, isAdmin, e -> {
         ReplicationSettingsEntity settings = e.getSettings();

         // A null or empty description keeps the stored one, so this method cannot clear a
         // description.
         if (!StringUtils.isEmpty(description)) {
            settings.setDescription(description);
         }
         // A null rpo, or one the positive-or-zero check rejects, keeps the stored value; zero
         // passes the check.
         if (ObjectUtil.isPositiveOrZero(rpo)) {
            settings.setRpo(rpo);
         }
         if (dataConnectionType != null) {
            settings.setDataConnectionType(dataConnectionType);
         }
         if (quiesced != null) {
            settings.setQuiesced(quiesced);
         }
         if (retentionPolicy != null) {
            // Rules are replaced on the existing collection rather than by setting a new one; a
            // policy with an empty rules list removes every rule.
            settings.getRetentionRules().clear();
            settings.getRetentionRules().addAll(retentionPolicy.rules
                  .stream()
                  .map(rule -> new RetentionRuleEntity(rule.numberOfInstances, rule.distance))
                  .collect(Collectors.toList()));
         }

         // Null keeps the stored time. Zero or a negative value clears it, and a positive value is
         // read as epoch milliseconds.
         if (initialSyncTime != null) {
            settings.setInitialSyncTime(initialSyncTime > 0 ? new Date(initialSyncTime) : null);
         }
      });
   }

   /**
    * Update paused state.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param isPaused the is paused
    * @return the replication info
    */
   @Transactional
   public ReplicationInfo updatePausedState(String replicationId, String owner, boolean isAdmin, boolean isPaused) {
      return update(replicationId, owner, isAdmin, e -> e.setIsPaused(isPaused));
   }

   /**
    * Update excluded disks.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param excludedDisks the excluded disks
    * @param excludedDiskKeys the excluded disk keys
    * @return the replication info
    */
   @Transactional
   public ReplicationInfo updateExcludedDisks(String replicationId, String owner, boolean isAdmin, Set<UUID> excludedDisks, List<Integer> excludedDiskKeys) {
      // Both values are stored as given, with no check that the UUIDs and the disk keys describe
      // the same disks.
      return update(replicationId, owner, isAdmin, e -> {
         e.setExcludedDisks(excludedDisks);
         e.getSettings().setExcludedDiskKeys(excludedDiskKeys);
      });
   }

   /**
    * Update source replicator.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param srcReplicatorId the src replicator id
    * @return the replication info
    */
   @Transactional
   public ReplicationInfo updateSourceReplicator(String replicationId, String owner, boolean isAdmin, UUID srcReplicatorId) {
      return update(replicationId, owner, isAdmin, e -> {
         // The replicator lookup runs inside the modifier, so a missing replication is reported
         // first and a missing replicator second; in both cases the settings are left unchanged.
         ReplicatorEntity sourceReplicator = replicatorRepo.findByInstanceId(srcReplicatorId)
                                                           .orElseThrow(() -> new ReplicatorNotFoundException(srcReplicatorId.toString()));
         e.getSettings().setSourceReplicator(sourceReplicator);
      });
   }

   /**
    * Sets recovered disks associated with replication.
    *
    * @param replicationId the replication id
    * @param sourceDiskContentIds the source disk content ids
    */
   @Transactional
   public void setRecoveredDisks(String replicationId, Map<UUID, String> sourceDiskContentIds) {
      // No owner check is made here, and a missing replication throws NoSuchElementException from
      // Optional.get.
      ReplicationEntity replicationEntity = repo.findById(replicationId).get();
      Set<RecoveredDiskEntity> diskEntities = sourceDiskContentIds.entrySet().stream()
            .map(e -> new RecoveredDiskEntity(e.getKey(), replicationEntity, e.getValue()))
            .collect(Collectors.toSet());
      // This replaces the whole recovered-disk set; a non-empty set is what makes getOptimizeUntil
      // return a value.
      replicationEntity.setRecoveredDiskEntity(diskEntities);
   }

   /**
    * Update destination replicator.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param dstReplicatorId the dst replicator id
    * @return the replication info
    */
   @Transactional
   public ReplicationInfo updateDestinationReplicator(String replicationId, String owner, boolean isAdmin, UUID dstReplicatorId) {
      return update(replicationId, owner, isAdmin, e -> {
         ReplicatorEntity destinationReplicator = replicatorRepo.findByInstanceId(dstReplicatorId)
               .orElseThrow(() -> new ReplicatorNotFoundException(dstReplicatorId.toString()));

         e.getSettings().setDestinationReplicator(destinationReplicator);
      });
   }

   /**
    * Performs common actions for replication update.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @param modifier the modifier
    * @return the replication info
    */
   protected ReplicationInfo update(String replicationId, String owner, boolean isAdmin, Consumer<ReplicationEntity> modifier) {
      // The modifier runs before conversion, so the returned info already reflects the change.
      ReplicationEntity entity = getReplicationEntity(replicationId, owner, isAdmin);
      modifier.accept(entity);

      return toReplicationInfo(entity);
   }

   /**
    * Gets the replication entity.
    *
    * @param replicationId the replication id
    * @param owner the owner
    * @param isAdmin the is admin
    * @return the replication entity
    */
   protected ReplicationEntity getReplicationEntity(String replicationId, String owner, boolean isAdmin) {
      // The repository signals absence with null rather than Optional; update callers always get
      // ReplicationNotFoundException instead of null.
      ReplicationEntity entity = repo.findByIdAndOwner(replicationId, owner, isAdmin);

      if (entity == null) {
         throw new ReplicationNotFoundException(replicationId);
      }

      return entity;
   }

   /**
    * Find by id.
    *
    * @param id the id
    * @return the replication info
    */
   @Transactional(readOnly = true)
   public ReplicationInfo findById(String id) {
      // Unlike getReplication(String), absence is returned as null here, not as an empty Optional.
      ReplicationEntity entity = repo.findById(id).orElse(null);
      return entity == null ? null : toReplicationInfo(entity);
   }

   /**
    * Find by destination replicator.
    *
    * @param replicatorId the replicator id
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> findByDestinationReplicator(UUID replicatorId) {
      return repo.findBySettingsDestinationReplicatorInstanceId(replicatorId)
                 .stream()
                 .map(r -> toReplicationInfo(r))
                 .collect(Collectors.toList());
   }

   /**
    * Find by source replicator.
    *
    * @param replicatorId the replicator id
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> findBySourceReplicator(UUID replicatorId) {
      return repo.findBySettingsSourceReplicatorInstanceId(replicatorId)
                 .stream()
                 .map(r -> toReplicationInfo(r))
                 .collect(Collectors.toList());
   }

   /**
    * Find source replications map by source replicator.
    *
    * @param replicatorId the replicator id
    * @return the map
    */
   @Transactional(readOnly = true)
   public Map<String, SourceReplication> findBySourceReplicatorMap(UUID replicatorId) {
      // Collectors.toMap throws IllegalStateException if two source replications share an id. The
      // recovered flag is looked up once per replication.
      return repo.findBySettingsSourceReplicatorInstanceId(replicatorId).stream()
                 .map(r -> r.toSourceReplication(runtimeConfig.instanceUuid(), destinationStateRepo.isRecovered(r.getId())))
                 .collect(Collectors.toMap(r -> r.id, Function.identity()));
   }

   /**
    * Delete by id.
    *
    * @param id the id
    */
   @Transactional
   public void deleteById(String id) {
      remove(id, false);
   }

   /**
    * Delete and store by id.
    *
    * @param id the id
    */
   @Transactional
   public void deleteAndStoreById(String id) {
      remove(id, true);
   }

   /**
    * Performs removal of replication entity/entities.
    *
    * @param id the id
    * @param store the store
    */
   private void remove(String id, boolean store) {
      // Both state stores are cleared before the replication row is checked, so states are removed
      // even when no replication with this id exists.
      try {
         Optional<ReplicationEntity> replication = repo.findById(id);
         // The destination state returned by the removal is kept so its last recovery state can
         // still be copied into the deleted record below.
         Optional<DestinationReplicationState> destState = destinationStateRepo.remove(id);
         sourceStateRepo.remove(id);

         if (replication.isPresent()) {
            if (store) {
               // Check the persisted replication states for last recovery state and save it in deleted entity data
               String recoveryState =
                       destState.map(s -> s.recoveryInfo)
                                .map(ri -> ri.recoveryState)
                                .map(rs -> rs.name())
                                .orElse(null);

               // The deleted record is saved before the row is deleted, so both changes commit or
               // roll back together in the caller's transaction.
               deletedRepo.save(new DeletedReplicationEntity(
                     replication.get(),
                     recoveryState));
            }

            // Only an existing replication row is deleted; with store set but no row, nothing is
            // written to the deleted repository.
            repo.deleteById(id);
         }
      } catch (EmptyResultDataAccessException e) {
      }
   }

   /**
    * Find ongoing ids by dest site and source sites.
    *
    * @param owner the owner
    * @param isAdmin the is admin
    * @param destSite the dest site
    * @param sourceSites the source sites
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<String> findOngoingIdsByDestSiteAndSourceSites(String owner, boolean isAdmin, String destSite, Set<String> sourceSites) {
      // all replication ids between two sites
      Set<String> ids = repo.findIdsByDestSiteAndSourceSites(owner, isAdmin, destSite, sourceSites.isEmpty(), sourceSites);
      // destination states of all replications
      Map<String, Optional<DestinationStateRepo.DestinationReplicationStateEx>> destStates = destinationStateRepo.all();

      // The destination states were loaded once above, not once per id. An id counts as ongoing
      // only when it has a destination state whose recovery state is neither TEST nor COMPLETE;
      // ids with no state are left out.
      Set<String> ongoingIds = new HashSet<>();
      for (String id : ids) {
         if (destStates.containsKey(id)
               && destStates.get(id).isPresent()
               && destStates.get(id).get().recoveryInfo.recoveryState != RecoveryState.TEST
               && destStates.get(id).get().recoveryInfo.recoveryState != RecoveryState.COMPLETE) {
            ongoingIds.add(id);
         }
      }

      return ongoingIds;
   }

   /**
    * Find by source sites and dest sites.
    *
    * @param owner the owner
    * @param isAdmin the is admin
    * @param sourceSites the source sites
    * @param destSites the dest sites
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> findBySourceSitesAndDestSites(String owner, boolean isAdmin, Set<String> sourceSites, Set<String> destSites) {
      // An empty set on either side returns an empty list without querying.
      if ((sourceSites.isEmpty()) || (destSites.isEmpty())) {
         return Collections.emptyList();
      }
      return repo.findBySourceSitesAndDestSites(owner, isAdmin, sourceSites, destSites)
                 .stream()
                 .map(r -> toReplicationInfo(r))
                 .collect(Collectors.toList());
   }

   /**
    * Find by source sites and dest sites and owners.
    *
    * @param sourceSites the source sites
    * @param destSites the dest sites
    * @param owners the owners
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> findBySourceSitesAndDestSitesAndOwners(Set<String> sourceSites,
                                                                       Set<String> destSites,
                                                                       Set<String> owners) {
      // Any empty filter set returns an empty list without querying.
      if ((sourceSites.isEmpty()) || (destSites.isEmpty()) || (owners.isEmpty())) {
         return Collections.emptyList();
      }
      return repo.findBySourceSitesAndDestSitesAndOwners(sourceSites, destSites, owners)
                 .stream()
                 .map(r -> toReplicationInfo(r))
                 .collect(Collectors.toList());
   }

   /**
    * Find recovered disks.
    *
    * @param id the id
    * @return the map
    */
   @Transactional(readOnly = true)
   public Map<UUID, String> findRecoveredDisks(String id) {
      // A missing replication gives an empty map. toMap throws on two disks with the same UUID and
      // throws NullPointerException on a null source content id.
      return repo.findById(id)
            .map(ReplicationEntity::getRecoveredDiskEntity)
            .orElse(Collections.emptySet())
            .stream()
            .collect(Collectors.toMap(RecoveredDiskEntity::getUuid, RecoveredDiskEntity::getSourceContentId));
   }

   /**
    * Replications.
    *
    * @param owner the owner
    * @param isAdmin the is admin
    * @param query the query
    * @return the query result
    */
   @Transactional(readOnly = true)
   public QueryResult<ReplicationInfo> replications(String owner, boolean isAdmin, ReplicationQuery query) {
      // The same sort is used for paging; without one in the query, rows come newest lastUpdated
      // first.
      Sort sort = sortSpec(query);
      return pagingUtil.process(
               repo.findAll(queryToSpecification(owner, isAdmin, query), pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
               query.limit, query.offset,
               r -> toReplicationInfo(r));
   }

   /**
    * Query to specification.
    *
    * @param owner the owner
    * @param isAdmin the is admin
    * @param query the query
    * @return the specification
    */
   private Specification<ReplicationEntity> queryToSpecification(String owner, boolean isAdmin, ReplicationQuery query) {
      // Admins start from an always-true spec and others from an owner match. Every filter below
      // is ANDed onto it, so non-admins never see another owner's rows.
      Specification<ReplicationEntity> specs;

      if (isAdmin) {
         specs = Specification.where(SPEC_TRUE);
      } else {
         specs = Specification.where(byOwner(owner));
      }

      if (query.ids.isPresent()) {
         specs = specs.and(byIds(query.ids.get()));
      }
      // A blank site is treated like an absent one and adds no filter.
      if (ObjectUtil.isNotBlank(query.sourceSite)) {
         specs = specs.and(bySourceSite(query.sourceSite.get()));
      }
      if (ObjectUtil.isNotBlank(query.destinationSite)) {
         specs = specs.and(byDestinationSite(query.destinationSite.get()));
      }
      if (query.isMigration.isPresent()) {
         specs = specs.and(byReplicationType(query.isMigration.get()));
      }
      // The match is a case-insensitive substring match; see byVmName.
      if (query.vmName.isPresent()) {
         specs = specs.and(byVmName(query.vmName.get()));
      }
      if (query.sourceVmEncrypted.isPresent()) {
         specs = specs.and(bySourceVmEncrypted(query.sourceVmEncrypted.get()));
      }
      // Both rpo bounds are inclusive; a min above the max matches nothing.
      if (query.minRpo.isPresent()) {
         specs = specs.and(byMinRpo(query.minRpo.get()));
      }
      if (query.maxRpo.isPresent()) {
         specs = specs.and(byMaxRpo(query.maxRpo.get()));
      }
      if (query.sourceReplicatorId.isPresent()) {
         specs = specs.and(bySourceReplicator(query.sourceReplicatorId.get()));
      }
      if (query.destinationReplicatorId.isPresent()) {
         specs = specs.and(byDestinationReplicator(query.destinationReplicatorId.get()));
      }

      return specs;
   }

   /**
    * By owner.
    *
    * @param owner the owner
    * @return the specification
    */
   private static Specification<ReplicationEntity> byOwner(String owner) {
      return (root, query, builder) -> builder.equal(root.get("owner"), owner);
   }

   /**
    * Retrieves multiple replications for multiple ids.
    *
    * @param ids the ids
    * @param owner the owner
    * @param isAdmin the is admin
    * @return the replications
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> getReplications(Set<String> ids, String owner, boolean isAdmin) {
      // Null or empty ids return an empty list without querying.
      if (CollectionUtil.isNullOrEmpty(ids)) {
         return Collections.emptyList();
      }
      return repo.findByIdsAndOwner(ids, owner, isAdmin).stream().map(this::toReplicationInfo).collect(Collectors.toList());
   }

   /**
    * Exists.
    *
    * @param vcId the vc id
    * @param vmId the vm id
    * @return true, if successful
    */
   @Transactional(readOnly = true)
   public boolean exists(String vcId, String vmId) {
      // True when at least one replication exists for this vCenter id and VM id pair.
      return repo.countReplicationsByVcIdAndVmId(vcId, vmId) > 0;
   }

   /**
    * Gets the replication.
    *
    * @param id the id
    * @param owner the owner
    * @param isAdmin the is admin
    * @return the replication
    */
   @Transactional(readOnly = true)
   public Optional<ReplicationInfo> getReplication(String id, String owner, boolean isAdmin) {
      ReplicationEntity result = repo.findByIdAndOwner(id, owner, isAdmin);

      return result == null ? Optional.empty() : Optional.of(toReplicationInfo(result));
   }

   /**
    * Gets the replication.
    *
    * @param id the id
    * @param owner the owner
    * @return the replication
    */
   @Transactional(readOnly = true)
   public Optional<ReplicationInfo> getReplication(String id, String owner) {
      // With isAdmin false, only replications visible to this owner are returned.
      return getReplication(id, owner, false);
   }

   /**
    * Gets the replication.
    *
    * @param id the id
    * @return the replication
    */
   @Transactional(readOnly = true)
   public Optional<ReplicationInfo> getReplication(String id) {
      ReplicationEntity result = repo.findById(id).orElse(null);

      return result == null ? Optional.empty() : Optional.of(toReplicationInfo(result));
   }

   /**
    * Find replication ids by dest replicator instance id.
    *
    * @param uuid the uuid
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<String> findReplicationIdsByDestReplicatorInstanceId(UUID uuid) {
      return repo.findReplicationIdsByDestReplicatorInstanceId(uuid);
   }

   /**
    * Find excluded disks.
    *
    * @param replicationId the replication id
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<UUID> findExcludedDisks(String replicationId) {
      ReplicationEntity replication = repo.findById(replicationId).orElse(null);
      // A missing replication gives an empty set, not null.
      return replication == null ? Collections.emptySet() : replication.getExcludedDisks();
   }

   /**
    * Find postponed replications.
    *
    * @param initialSyncTime the initial sync time
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> findPostponedReplications(Date initialSyncTime) {
      return repo.findPostponedReplications(initialSyncTime).stream().map(r -> toReplicationInfo(r)).collect(Collectors.toList());
   }

   /**
    * Retrieve expired dormant replications till given date.
    *
    * @param until the until
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> findExpiredDormantReplications(Date until) {
      // The lifespan is subtracted from the cutoff, matching getOptimizeUntil, which adds the same
      // lifespan to lastUpdated. For example, with until at 10:00 and a 24-hour lifespan, the
      // query cutoff is 10:00 on the previous day.
      return repo.findExpiredReplications(new Date(until.getTime() - runtimeConfig.getOptimizeReverseLifespan()))
            .stream().map(r -> toReplicationInfo(r)).collect(Collectors.toList());
   }

   /**
    * Filter by source replicator id.
    *
    * @param replicationIds the replication ids
    * @param replicatorId the replicator id
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<String> filterBySourceReplicatorId(Collection<String> replicationIds, UUID replicatorId) {
      // An empty id collection returns without querying.
      if (replicationIds.isEmpty()) {
         return Collections.emptySet();
      }
      return repo.filterBySourceReplicatorId(replicationIds, replicatorId);
   }

   /**
    * Filter by destination replicator id.
    *
    * @param replicationIds the replication ids
    * @param replicatorId the replicator id
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<String> filterByDestinationReplicatorId(Collection<String> replicationIds, UUID replicatorId) {
      // An empty id collection returns without querying.
      if (replicationIds.isEmpty()) {
         return Collections.emptySet();
      }
      return repo.filterByDestinationReplicatorId(replicationIds, replicatorId);
   }

   /**
    * Find not paused replications.
    *
    * @param srcReplicatorId the src replicator id
    * @param replicationIds the replication ids
    * @return the list
    */
   @Transactional
   public List<ReplicationInfo> findNotPausedReplications(UUID srcReplicatorId, Set<String> replicationIds) {
      // An empty id set returns without querying.
      if (replicationIds.isEmpty()) {
         return Collections.emptyList();
      }
      return repo.findNotPausedBySrcReplicatorId(srcReplicatorId, replicationIds)
            .stream()
            .map(r -> toReplicationInfo(r))
            .collect(Collectors.toList());
   }

   /**
    * Filter vm ids by site and vc id.
    *
    * @param site the site
    * @param vcId the vc id
    * @param vmIds the vm ids
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<String> filterVmIdsBySiteAndVcId(String site, String vcId, Collection<String> vmIds) {
      // An empty vm id collection returns without querying.
      if (vmIds.isEmpty()) {
         return Collections.emptySet();
      }
      // Only the lowercased ids reach the query, whatever case the caller passed.
      vmIds = vmIds.stream().map(String::toLowerCase).collect(Collectors.toList());
      return repo.filterVmIdsBySiteAndVcId(site, vcId, vmIds);
   }

   /**
    * Find ids by ids and owner.
    *
    * @param ids the ids
    * @param allIds the all ids
    * @param owner the owner
    * @param isAdmin the is admin
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<String> findIdsByIdsAndOwner(Set<String> ids, boolean allIds, String owner, boolean isAdmin) {
      return repo.findIdsByIdsAndOwner(ids, allIds, owner, isAdmin);
   }

   /**
    * Find ids by source sites and owner.
    *
    * @param sourceSites the source sites
    * @param allSourceSites the all source sites
    * @param owner the owner
    * @param isAdmin the is admin
    * @return the set
    */
   @Transactional(readOnly = true)
   public Set<String> findIdsBySourceSitesAndOwner(Set<String> sourceSites, boolean allSourceSites, String owner, boolean isAdmin) {
      return repo.findIdsBySourceSitesAndOwner(sourceSites, allSourceSites, owner, isAdmin);
   }

   /**
    * Replication Rpos.
    *
    * @return the map
    */
   @Transactional(readOnly = true)
   public Map<String, ReplicationOverallHealthDetails> replicationRpos() {
      // Collectors.toMap throws IllegalStateException if the projection returns the same id twice.
      return repo.replicationIdAndRpoAndInitialSyncStartedAt().stream()
            .collect(Collectors.toMap(p -> p.getId(), p -> new ReplicationOverallHealthDetails(p)));
   }

   /**
    * All replications with states.
    *
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> allReplicationsWithStates() {
      return repo.findAll().stream().map(this::toReplicationInfo).collect(Collectors.toList());
   }

   /**
    * All replications with states and ids.
    *
    * @param replicationIds the replication ids
    * @return the list
    */
   @Transactional(readOnly = true)
   public List<ReplicationInfo> allReplicationsWithStatesAndIds(List<String> replicationIds) {
      return repo.findAllById(replicationIds).stream().map(this::toReplicationInfo).collect(Collectors.toList());
   }

   /**
    * Find by owner and replication ids.
    *
    * @param owner the owner
    * @param isAdmin the is admin
    * @param replicationIds the replication ids
    * @return the map
    */
   @Transactional(readOnly = true)
   public Map<String, Boolean> findByOwnerAndReplicationIds(String owner, boolean isAdmin,
                                                            Set<String> replicationIds) {
      // Ids are queried in batches of 100, and the per-batch results are merged into one
      // id-to-isMigration map; a duplicate id across results would make toMap throw
      // IllegalStateException.
      return pagingUtil.pagedInClause(replicationIds, 100,
               ids -> repo.findAllRepIdAndTypeByOwnerAndIds(isAdmin, owner, ids),
               Collectors.toMap(p -> p.getId(), p -> p.getIsMigration()));
   }

   /**
    * Count incoming by is migration and destination replicator id.
    *
    * @param isMigration the is migration
    * @param replicatorId the replicator id
    * @return the long
    */
   @Transactional(readOnly = true)
   public long countIncomingByIsMigrationAndDestinationReplicatorId(boolean isMigration, UUID replicatorId) {
      return repo.countByIsMigrationAndDestinationReplicator(isMigration, replicatorId);
   }
   
   /**
    * Retrieve IDs of all replications created before the specified time.
    *
    * @param end last creation date and time
    * @return replication IDs list
    */
   @Transactional(readOnly = true)
   public List<String> getStartedReplicationIdsBefore(final long end) {
      return repo.findAllByCreatedBefore(new Date(end));
   }

   /**
    * To replication info.
    *
    * @param entity the entity
    * @return the replication info
    */
   protected ReplicationInfo toReplicationInfo(ReplicationEntity entity) {
      // Destination and source states are optional; each is null in the result when no state is
      // stored. Only the destination recovery info gets the optimize-until time and the migration
      // flag from the entity.
      return stateResolver.captureState(
            entity.toReplicationInfo()
                  .withDestinationState(destinationStateRepo.findById(entity.getId())
                  .map(state -> new DestinationStateInfo(state)
                  .withRecoveryInfo(state.recoveryInfo
                  .withOptimizeUntil(getOptimizeUntil(entity))
                  .withIsMigration(entity.getSettings().isMigration())))
                  .orElse(null))
                  .withSourceState(sourceStateRepo.findById(entity.getId())
                  .map(state -> new SourceStateInfo(state))
                  .orElse(null)));
   }

   /**
    * Gets the optimize until.
    *
    * @param entity the entity
    * @return the optimize until
    */
   protected Long getOptimizeUntil(ReplicationEntity entity) {
      // A value is returned only when recovered disks exist; otherwise it is null. It is
      // lastUpdated plus the lifespan in milliseconds, e.g. 1,000,000 + 86,400,000 = 87,400,000.
      return ((entity.getRecoveredDiskEntity() != null) && !entity.getRecoveredDiskEntity().isEmpty()) ? (entity.getLastUpdated().getTime()
            + runtimeConfig.getOptimizeReverseLifespan()) : null;
   }

   /**
    * Sort spec.
    *
    * @param query the query
    * @return the sort
    */
   protected Sort sortSpec(ReplicationQuery query) {
      // An absent sort uses DEFAULT_SORT. A present but empty list produces an unsorted Sort, not
      // the default.
      return query.sort.map(sortingInfos -> Sort.by(buildOrders(sortingInfos))).orElse(DEFAULT_SORT);
   }

   /**
    * Builds the sort orders.
    *
    * @param sortingInfos the sorting infos
    * @return the list
    */
   protected List<Sort.Order> buildOrders(List<SortingInfo> sortingInfos) {
      List<Sort.Order> result = new ArrayList<>();
      for (SortingInfo info : sortingInfos) {
         // Every direction other than DESC, null included, sorts ascending.
         Sort.Direction direction = (info.direction == SortingInfo.Direction.DESC) ? Sort.Direction.DESC : Sort.Direction.ASC;
         // API field names for replicators and rpo map to nested entity paths. Any other name is
         // passed through as an entity property path and must name a real property. A null field
         // makes the switch throw NullPointerException.
         switch (info.field) {
         case "sourceReplicatorId":
            result.add(new Sort.Order(direction, "settings.sourceReplicator.instanceId"));
            break;
         case "destinationReplicatorId":
            result.add(new Sort.Order(direction, "settings.destinationReplicator.instanceId"));
            break;
         case "rpo":
            result.add(new Sort.Order(direction, "settings.rpo"));
            break;
         default:
            result.add(new Sort.Order(direction, info.field));
         }
      }
      return result;
   }

   /**
    * By ids.
    *
    * @param ids the ids
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byIds(List<String> ids) {
      return (root, query, builder) -> root.get("id").in(ids);
   }

   /**
    * By source site.
    *
    * @param sourceSite the source site
    * @return the specification
    */
   protected static Specification<ReplicationEntity> bySourceSite(String sourceSite) {
      return (root, query, builder) -> builder.equal(root
            .get("settings").get("sourceReplicator").get("site"), sourceSite);
   }

   /**
    * By destination site.
    *
    * @param destinationSite the destination site
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byDestinationSite(String destinationSite) {
      return (root, query, builder) -> builder.equal(root
            .get("settings").get("destinationReplicator").get("site"), destinationSite);
   }
   
   /**
    * By replication type.
    *
    * @param isMigration the isMigration
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byReplicationType(boolean isMigration) {
      return (root, query, builder) -> builder.equal(root
            .get("settings").get("isMigration"), isMigration);
   }

   /**
    * By vm name.
    *
    * @param vmName the vm name
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byVmName(String vmName) {
      // The name is lowercased on both sides and wrapped in %, so "Web" matches "my-web-01". Any %
      // or _ inside vmName also acts as a LIKE wildcard.
      return (root, query, builder) -> builder.like(builder.lower(root.get("vmName")), "%" + vmName.toLowerCase() + "%");
   }

   /**
    * By source vm encrypted flag.
    *
    * @param sourceVmEncrypted the source vm encrypted flag
    * @return the specification
    */
   protected static Specification<ReplicationEntity> bySourceVmEncrypted(boolean sourceVmEncrypted) {
      return (root, query, builder) -> builder.equal(root.get("sourceVmEncrypted"), sourceVmEncrypted);
   }

   /**
    * By min rpo.
    *
    * @param rpo the rpo
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byMinRpo(int rpo) {
      return (root, query, builder) -> builder.greaterThanOrEqualTo(root
            .get("settings").get("rpo"), rpo);
   }

   /**
    * By max rpo.
    *
    * @param rpo the rpo
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byMaxRpo(int rpo) {
      return (root, query, builder) -> builder.lessThanOrEqualTo(root
            .get("settings").get("rpo"), rpo);
   }

   /**
    * By source replicator.
    *
    * @param sourceReplicatorId the source replicator id
    * @return the specification
    */
   protected static Specification<ReplicationEntity> bySourceReplicator(UUID sourceReplicatorId) {
      return (root, query, builder) -> builder.equal(root
            .get("settings").get("sourceReplicator").get("instanceId"), sourceReplicatorId);
   }

   /**
    * By destination replicator.
    *
    * @param destinationReplicatorId the destination replicator id
    * @return the specification
    */
   protected static Specification<ReplicationEntity> byDestinationReplicator(UUID destinationReplicatorId) {
      return (root, query, builder) -> builder.equal(root
            .get("settings").get("destinationReplicator").get("instanceId"), destinationReplicatorId);
   }
}
