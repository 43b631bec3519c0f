/*
 * Stores cold-migration records through Spring Data JPA and returns them as ColdMigrationInfo API
 * models. Records are created by add, which builds an entity from the new migration and the
 * settings of its template. Later updates load the entity by id inside a transaction and change
 * its fields, and every read or update result passes through toColdMigrationInfo. Listing builds a
 * JPA Specification from the caller's owner, the admin flag and an optional id set, then fetches
 * one page newest first. resetRunningMigrationsState changes the in-progress states back in bulk.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.ColdMigrationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VimLocation;
import com.vmware.h4.cloud.api.spaf.ColdMigrationQuery;
import com.vmware.h4.cloud.model.ColdMigrationEntity;
import com.vmware.h4.cloud.model.ColdMigrationRepository;
import com.vmware.h4.cloud.model.ColdMigrationState;
import com.vmware.h4.cloud.model.ColdMigrationTemplateRepository;
import com.vmware.h4.cloud.replication.ColdMigrationStateResolver;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4dm.client.ColdMigration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ColdMigrationRepo {

    /**
     * Matches every row, because builder.and() with no predicates is an empty conjunction and so
     * evaluates true. The intersection cast with Serializable makes the lambda serializable.
     */
    protected final Specification<ColdMigrationEntity> SPEC_TRUE =
            (Specification<ColdMigrationEntity> & Serializable) (root, query, builder) -> builder.and();
    /**
     * Default order for paged queries, with the newest createdAt first.
     */
    protected final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "createdAt");

    @Autowired
    protected ColdMigrationRepository migrationRepository;

    @Autowired
    protected ColdMigrationTemplateRepository templateRepository;

    @Autowired
    protected PagingUtil pagingUtil;

    @Autowired
    protected ColdMigrationStateResolver stateResolver;

    /**
     * The id comes from the new migration and the placement and policy fields from the template.
     * The state comes from stateResolver, which gets the migration's state with NOT_STARTED passed
     * alongside it. The entity returned by save is the one converted for the result.
     */
    @Transactional
    public ColdMigrationInfo add(ColdMigration newMigration, ColdMigrationTemplateInfo templateInfo, String owner) {
        var entity = new ColdMigrationEntity(newMigration.id, owner, stateResolver.resolveState(newMigration.state, ColdMigrationState.NOT_STARTED), templateInfo.orgId,
                templateInfo.vdcId, templateInfo.storageProfileId, templateInfo.placementPolicyId, templateInfo.sizingPolicyId,
                templateInfo.delayedSync, templateInfo.powerOn);
        return toColdMigrationInfo(migrationRepository.save(entity));
    }

    /**
     * The owner and admin flag go to the repository query. An empty result, whether the id is
     * unknown or does not match the owner, throws ColdMigrationNotFoundException with the id as
     * text.
     */
    @Transactional(readOnly = true)
    public ColdMigrationInfo getById(UUID migrationId, String owner, boolean isAdmin) {
        return migrationRepository.findByIdAndOwner(migrationId, owner, isAdmin)
                .map(this::toColdMigrationInfo)
                .orElseThrow(() -> new ColdMigrationNotFoundException(migrationId.toString()));
    }

    /**
     * Filters by the specification from queryToSpecification and fetches one page using the
     * query's limit and offset with DEFAULT_SORT. PagingUtil then maps each entity through
     * toColdMigrationInfo into the QueryResult.
     */
    @Transactional(readOnly = true)
    public QueryResult<ColdMigrationInfo> query(ColdMigrationQuery query, Optional<Set<UUID>> inMemFilteredIds, String owner, boolean isAdmin) {
        Specification<ColdMigrationEntity> spec = queryToSpecification(query, inMemFilteredIds, owner, isAdmin);
        return pagingUtil.process(
                migrationRepository.findAll(spec, pagingUtil.limitAndOffset(query.limit, query.offset, DEFAULT_SORT)),
                query.limit,
                query.offset,
                this::toColdMigrationInfo);
    }

    /**
     * Loads every migration with no owner filter and keys each converted info by its entity id.
     */
    @Transactional(readOnly = true)
    public Map<UUID, ColdMigrationInfo> getAll() {
        return migrationRepository
                .findAll()
                .stream()
                .collect(Collectors.toMap(ColdMigrationEntity::getId, e -> toColdMigrationInfo(e)));
    }

    @Transactional(readOnly = true)
    public Set<UUID> getAllIds() {
        return migrationRepository.getAllIds();
    }

    /**
     * No save call is needed: the entity is loaded within this transaction, so JPA writes the
     * changed VIM server and datastore fields at commit. An unknown id throws
     * ColdMigrationNotFoundException before any field is set.
     */
    @Transactional
    public void updateDatastore(
            UUID migrationId, String vimServer, String vimServerUuid, String datastoreId, String datastoreMoRef, String independentDiskVmMoRef) {
        var migrationEntity = findById(migrationId);
        migrationEntity.setVimServer(vimServer);
        migrationEntity.setVimServerUuid(vimServerUuid);
        migrationEntity.setDatastore(datastoreId);
        migrationEntity.setDatastoreMoRef(datastoreMoRef);
        migrationEntity.setIndependentDiskVmMoRef(independentDiskVmMoRef);
    }

    /**
     * Records the recovered vApp and VM ids and returns the updated view. Like updateDatastore,
     * the change is written when the transaction commits.
     */
    @Transactional
    public ColdMigrationInfo updateRecoveryVappAndVmId(UUID migrationId, String recoveredVappId, String recoveredVmId) {
        var entity = findById(migrationId);
        entity.setRecoveredVappId(recoveredVappId);
        entity.setRecoveredVmId(recoveredVmId);
        return toColdMigrationInfo(entity);
    }

    @Transactional
    public void updateRecoveryState(UUID migrationId, ColdMigrationState state) {
        var entity = findById(migrationId);
        entity.setRecoveryState(state);
    }

    @Transactional(readOnly = true)
    public Set<UUID> findAllNonRecoveredMigrationIds() {
        return migrationRepository.getAllNonRecoveredIds();
    }

    /**
     * Replaces the owner without checking the previous one, then returns the updated view.
     */
    @Transactional
    public ColdMigrationInfo chown(UUID migrationId, String owner) {
        var entity = findById(migrationId);
        entity.setOwner(owner);
        return toColdMigrationInfo(entity);
    }

    @Transactional
    public void delete(UUID migrationId) {
        migrationRepository.deleteById(migrationId);
    }

    /**
     * Runs as two bulk updates in one transaction. The first pairs MIGRATION_IN_PROGRESS with
     * NOT_STARTED, and the second pairs IMPORT_IN_PROGRESS with NOT_IMPORTED.
     */
    @Transactional
    public void resetRunningMigrationsState() {
        migrationRepository.updateMigrationsStateInState(ColdMigrationState.NOT_STARTED, ColdMigrationState.MIGRATION_IN_PROGRESS);
        migrationRepository.updateMigrationsStateInState(ColdMigrationState.NOT_IMPORTED, ColdMigrationState.IMPORT_IN_PROGRESS);
    }

    @Transactional(readOnly = true)
    public int countByDestinationOrgId(UUID orgId) {
        return migrationRepository.countByDestinationOrgId(orgId);
    }

    /**
     * Shared loader for the update methods. It looks up by id alone, with no owner check, and
     * throws ColdMigrationNotFoundException when the row is absent.
     */
    protected ColdMigrationEntity findById(UUID migrationId) {
        return migrationRepository
                .findById(migrationId)
                .orElseThrow(() -> new ColdMigrationNotFoundException(migrationId.toString()));
    }

    /**
     * Only stored fields are filled, and each null is a slot the entity has no value for. The
     * state is the recovery state's enum name, and the VIM location carries the server and
     * datastore fields with its last three slots null. createdAt becomes epoch milliseconds, or -1
     * when it is unset.
     */
    protected ColdMigrationInfo toColdMigrationInfo(ColdMigrationEntity entity) {
        return new ColdMigrationInfo(entity.getId(),
                entity.getOwner(),
                null,
                null,
                entity.getRecoveryState().name(),
                null,
                null,
                entity.getOrgId(),
                null,
                entity.getVdcId(),
                null,
                entity.getStorageProfileId(),
                null,
                entity.getPlacementPolicyId(),
                null,
                entity.getSizingPolicyId(),
                null,
                entity.isDelayedSync(),
                entity.isPowerOn(),
                new VimLocation(entity.getVimServer(), entity.getVimServerUuid(), entity.getDatastore(), entity.getDatastoreMoRef(), null, null, null),
                entity.getRecoveredVmId(),
                entity.getRecoveredVappId(),
                null,
                entity.getCreatedAt() == null ? -1 : entity.getCreatedAt().getTime());
    }

    /**
     * Admins start from SPEC_TRUE, so no rows are excluded; everyone else is limited to rows they
     * own. A present id set adds an id IN filter on top. A non-admin therefore sees only ids that
     * are both theirs and in the set.
     */
    protected Specification<ColdMigrationEntity> queryToSpecification(
            ColdMigrationQuery query, Optional<Set<UUID>> inMemFilteredIds, String owner, boolean isAdmin) {
        Specification<ColdMigrationEntity> specs;
        if (isAdmin) {
            specs = Specification.where(SPEC_TRUE);
        } else {
            specs = Specification.where(byOwner(owner));
        }
        if (inMemFilteredIds.isPresent()) {
            specs = specs.and(byMigrationIds(inMemFilteredIds.get()));
        }
        return specs;
    }

    /**
     * Matches owners without regard to case, because both the column and the argument are
     * lower-cased. For example, "Admin" finds a row stored as "admin".
     */
    protected Specification<ColdMigrationEntity> byOwner(String owner) {
        return ((Specification<ColdMigrationEntity> & Serializable) (root, query, builder) ->
                builder.equal(builder.lower(root.get("owner")), owner.toLowerCase()));
    }

    /**
     * Keeps only rows whose id is in the given collection. The lambda is made serializable with
     * the same cast as SPEC_TRUE.
     */
    protected Specification<ColdMigrationEntity> byMigrationIds(Collection<UUID> ids) {
        return ((Specification<ColdMigrationEntity> & Serializable) (root, query, builder) ->
                root.get("id").in(ids));
    }

}
