/*
 * Persists DM replications through JPA and maps entities to DmReplicationInfo API objects. Writes
 * run in transactions and reads in read-only transactions. Each returned info is built by
 * toDmReplicationInfo, which combines the entity, the locations of its source and destination
 * replicators, and separate state from DmReplicationStateRepo; delete therefore clears both
 * stores. Paged listing builds a Specification (admins start from an always-true predicate, others
 * are limited to their own owner), adds optional site filters, sorts by lastUpdated descending and
 * pages through PagingUtil.
 */
package com.vmware.h4.manager.h4dm;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationSettings;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.h4dm.jpa.DmReplicationEntity;
import com.vmware.h4.manager.h4dm.jpa.DmReplicationRepository;
import com.vmware.h4.manager.h4dm.jpa.DmReplicationSettingsEntity;
import com.vmware.h4.manager.model.ReplicatorEntity;
import com.vmware.h4.manager.model.ReplicatorRepository;
import com.vmware.h4.replicator.api.ReplicationLocation;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class DmReplicationRepo {

    protected static final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "lastUpdated");

    /**
     * builder.and() with no arguments yields a conjunction that matches every row, giving admins
     * an unrestricted base that further filters can still be ANDed onto.
     */
    protected static final Specification<DmReplicationEntity> SPEC_TRUE =
            (root, query, builder) -> builder.and();

    @Autowired
    protected DmReplicationStateRepo stateRepo;

    @Autowired
    protected DmReplicationRepository repository;

    @Autowired
    protected ReplicatorRepository replicatorRepository;

    @Autowired
    protected PagingUtil pagingUtil;

    @Transactional
    public DmReplicationInfo add(String replicationId, String owner, UUID sourceReplicatorId,
            UUID destinationReplicatorId, DmReplicationSettings settings, boolean isSyncDelayed) {
        // Optional.get throws NoSuchElementException when no replicator has this instance id, so
        // both replicators must already be stored before add; the exception then rolls back the
        // transaction.
        ReplicatorEntity sourceReplicatorEntity =
                replicatorRepository.findByInstanceId(sourceReplicatorId).get();
        ReplicatorEntity destinationReplicatorEntity =
                replicatorRepository.findByInstanceId(destinationReplicatorId).get();

        // initialSyncTime is read as epoch milliseconds; toDmReplicationSettings converts back and
        // returns 0 when the stored date is null.
        DmReplicationSettingsEntity settingsEntity =
                new DmReplicationSettingsEntity(settings.vcId, settings.vmId, settings.description,
                        settings.externalKey, settings.excludedDiskKeys,
                        Date.from(Instant.ofEpochMilli(settings.initialSyncTime)));

        DmReplicationEntity replicationEntity =
                new DmReplicationEntity(replicationId, owner, settingsEntity,
                        sourceReplicatorEntity, destinationReplicatorEntity, isSyncDelayed);

        return toDmReplicationInfo(repository.save(replicationEntity));
    }

    @Transactional
    public void updateExcludedDisks(String replicationId, Set<UUID> excludedDisks) {

        // The entity loaded here is managed by the open transaction, so the setter's change is
        // written at commit without an explicit save.
        DmReplicationEntity entity = repository.findById(replicationId)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));

        entity.setExcludedDisks(excludedDisks);
    }

    @Transactional
    public void delete(String replicationId) {
        // State is removed before the entity row, and both happen in the same transaction.
        stateRepo.remove(replicationId);
        repository.deleteById(replicationId);
    }

    /**
     * Retrieves replication if it exists and the user is authorized to see it.
     */
    @Transactional(readOnly = true)
    public DmReplicationInfo getReplication(String replicationId, String owner, boolean isAdmin) {

        // Any empty lookup result becomes ReplicationNotFoundException.
        return repository.findByIdAndOwner(replicationId, owner, isAdmin)
                .map(this::toDmReplicationInfo)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
    }

    @Transactional(readOnly = true)
    public boolean exists(String vcId, String vmId) {
        return repository.countReplicationsByVcIdAndVmId(vcId, vmId) > 0;
    }

    @Transactional(readOnly = true)
    public List<DmReplicationInfo> findAllByReplicatorId(UUID replicatorId) {
        return repository.findAllByReplicatorId(replicatorId).stream().map(this::toDmReplicationInfo)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Set<String> filterVmIdsBySiteAndVcId(String site, String vcId, Collection<String> vmIds) {
        // Returns early so that no query runs for an empty collection.
        if (vmIds.isEmpty()) {
            return Collections.emptySet();
        }
        // use lower case for comparison
        vmIds = vmIds.stream().map(String::toLowerCase).collect(Collectors.toList());
        // Only the vm ids are lower-cased; site and vcId are passed on as given.
        return repository.filterVmIdsBySiteAndVcId(site, vcId, vmIds);
    }

    @Transactional(readOnly = true)
    public List<String> findDelayedReplications(Date date){
      return repository.findDelayedReplications(date);      
    }

    @Transactional
    public void delayActiveInitialSyncs(){
      repository.delayActiveInitialSyncs();          
    }

    @Transactional
    public boolean delayInitialSync(String replicationId) {
      // True only when the update touched exactly one row; a count of 0 or any other count gives
      // false. The two methods below follow the same rule.
      return repository.delayInitialSync(replicationId) == 1;
    }

    @Transactional
    public boolean setInitialSyncInProgress(String replicationId){
      return repository.setInitialSyncInProgress(replicationId) == 1;
    }
    
    @Transactional
    public boolean setInitialSyncFinished(String replicationId){
      return repository.setInitialSyncFinished(replicationId) == 1;
    }

    @Transactional(readOnly = true)
    public QueryResult<DmReplicationInfo> getReplications(String owner, boolean isAdmin,
            DmReplicationQuery query) {

        // The order is fixed; DmReplicationQuery offers no sort choice.
        Sort sort = DEFAULT_SORT;

        // The Specification and the Pageable from limitAndOffset go to a single findAll; process
        // then maps each entity of the page to DmReplicationInfo.
        return pagingUtil
                .process(
                        repository.findAll(queryToSpecification(owner, isAdmin, query),
                                pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
                        query.limit, query.offset, r -> toDmReplicationInfo(r));
    }

    @Transactional(readOnly = true)
    public List<DmReplicationInfo> getReplications(Set<String> ids, String owner, boolean isAdmin) {
        // An empty id set returns an empty list without querying.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        return repository.findByIdsAndOwner(ids, owner, isAdmin).stream()
                .map(r -> toDmReplicationInfo(r))
                .collect(Collectors.toList());
    }

    /**
     * stateRepo.findById runs once per entity, so list methods make one state lookup per
     * replication. getLastUpdated must be non-null, because getTime is called on it.
     */
    protected DmReplicationInfo toDmReplicationInfo(DmReplicationEntity entity) {

        ReplicatorEntity sourceReplicator = entity.getSourceReplicator();
        ReplicatorEntity destinationReplicator = entity.getDestinationReplicator();

        return new DmReplicationInfo(entity.getId(), entity.getOwner(),
                toDmReplicationSettings(entity.getSettings()),
                entity.getLastUpdated().getTime(),
                new ReplicationLocation(sourceReplicator.getSite(),
                        sourceReplicator.getInstanceId()),
                new ReplicationLocation(destinationReplicator.getSite(),
                        destinationReplicator.getInstanceId()),
                stateRepo.findById(entity.getId()));
    }

    protected DmReplicationSettings toDmReplicationSettings(DmReplicationSettingsEntity entity) {
        Date initialSyncTime = entity.getInitialSyncTime();

        return new DmReplicationSettings(entity.getVcId(), entity.getVmId(),
                entity.getDescription(), entity.getExternalKey(),
                ObjectUtil.intList(entity.getExcludedDiskKeys()),
                null, initialSyncTime == null ? 0 : initialSyncTime.getTime());
    }

    private Specification<DmReplicationEntity> queryToSpecification(String owner, boolean isAdmin,
            DmReplicationQuery query) {

        Specification<DmReplicationEntity> specs;
        // Admins see all owners; anyone else is restricted to rows whose owner equals the given
        // owner.
        if (isAdmin) {
            specs = Specification.where(SPEC_TRUE);
        } else {
            specs = Specification.where(byOwner(owner));
        }

        // A site filter is added only when ObjectUtil.isNotBlank accepts the Optional; otherwise
        // the query is not narrowed by that site.
        if (ObjectUtil.isNotBlank(query.sourceSite)) {
            specs = specs.and(bySourceSite(query.sourceSite.get()));
        }

        if (ObjectUtil.isNotBlank(query.destinationSite)) {
            specs = specs.and(byDestinationSite(query.destinationSite.get()));
        }

        return specs;
    }

    private static Specification<DmReplicationEntity> byOwner(String owner) {
        return (root, query, builder) -> builder.equal(root.get("owner"), owner);
    }

    protected static Specification<DmReplicationEntity> bySourceSite(String sourceSite) {
        // Navigates the sourceReplicator association to compare the replicator's site column.
        return (root, query, builder) -> builder.equal(root.get("sourceReplicator").get("site"),
                sourceSite);
    }

    protected static Specification<DmReplicationEntity> byDestinationSite(String destinationSite) {
        return (root, query, builder) -> builder
                .equal(root.get("destinationReplicator").get("site"), destinationSite);
    }

    @Transactional(readOnly = true)
    public List<DmReplicationInfo> findBySourceSitesAndDestSites(String owner, boolean isAdmin,
            Set<String> sourceSites, Set<String> destSites) {
        // Both site sets must be non-empty; for example, sources {"a"} with no destination sites
        // returns an empty list without querying.
        if (sourceSites.isEmpty() || destSites.isEmpty()) {
            return Collections.emptyList();
        }

        return repository
                .findBySourceSitesAndDestSites(owner, isAdmin, sourceSites, destSites).stream()
                .map(r -> toDmReplicationInfo(r)).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<DmReplicationInfo> findBySourceSitesAndDestSitesAndOwners(Set<String> sourceSites,
            Set<String> destSites, Set<String> owners) {
        // If any of the three sets is empty, an empty list is returned and no query runs.
        if (sourceSites.isEmpty() || destSites.isEmpty() || owners.isEmpty()) {
            return Collections.emptyList();
        }

        return repository
                .findBySourceSitesAndDestSitesAndOwners(sourceSites, destSites, owners)
                .stream().map(r -> toDmReplicationInfo(r))
                .collect(Collectors.toList());
    }
}
