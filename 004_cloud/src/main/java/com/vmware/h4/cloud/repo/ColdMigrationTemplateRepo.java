/*
 * Persists cold-migration templates and returns them as ColdMigrationTemplateInfo models,
 * following the same layout as the migration repository. Templates are created from
 * caller-supplied settings and read by id with an owner check. They can also be listed in full,
 * paged through a Specification built from the owner, admin flag and an optional id set, or given
 * a new owner in place. Every result goes through toColdMigrationTemplate.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.ColdMigrationTemplateNotFoundException;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateSettings;
import com.vmware.h4.cloud.api.spaf.ColdMigrationTemplateQuery;
import com.vmware.h4.cloud.model.ColdMigrationTemplateEntity;
import com.vmware.h4.cloud.model.ColdMigrationTemplateRepository;
import com.vmware.h4.common.jpa.PagingUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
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
public class ColdMigrationTemplateRepo {

    /**
     * Always-true predicate: builder.and() with no arguments is an empty conjunction. Admin
     * queries use it as their starting point.
     */
    protected final Specification<ColdMigrationTemplateEntity> SPEC_TRUE =
            (Specification<ColdMigrationTemplateEntity> & Serializable) (root, query, builder) -> builder.and();
    /**
     * Paged queries return the newest templates first.
     */
    protected final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "createdAt");

    @Autowired
    protected ColdMigrationTemplateRepository templateRepository;

    @Autowired
    protected PagingUtil pagingUtil;

    /**
     * The entity constructor takes the settings object whole. The result is converted from the
     * entity that save returns.
     */
    @Transactional
    public ColdMigrationTemplateInfo add(UUID id, String owner, UUID orgId, ColdMigrationTemplateSettings settings) {
        var newEntity = new ColdMigrationTemplateEntity(id, owner, orgId, settings);
        return toColdMigrationTemplate(templateRepository.save(newEntity));
    }

    @Transactional
    public void delete(UUID id) {
        templateRepository.deleteById(id);
    }

    /**
     * Removes every template, whatever its owner.
     */
    @Transactional
    public void deleteAll() {
        templateRepository.deleteAll();
    }

    /**
     * Unfiltered and unpaged, so it returns all templates with no owner restriction.
     */
    @Transactional(readOnly = true)
    public List<ColdMigrationTemplateInfo> listAll() {
        return templateRepository
                .findAll()
                .stream()
                .map(this::toColdMigrationTemplate)
                .collect(Collectors.toList());
    }

    /**
     * An empty result, whether the id is unknown or does not match the owner, throws
     * ColdMigrationTemplateNotFoundException carrying the id as text.
     */
    @Transactional(readOnly = true)
    public ColdMigrationTemplateInfo getById(UUID templateId, String owner, boolean isAdmin) {
        return templateRepository.findByIdAndOwner(templateId, owner, isAdmin)
                .map(this::toColdMigrationTemplate)
                .orElseThrow(() -> new ColdMigrationTemplateNotFoundException(templateId.toString()));
    }

    /**
     * Applies the owner and id specification, fetches one page by limit and offset with
     * DEFAULT_SORT, and maps each entity into the QueryResult.
     */
    @Transactional(readOnly = true)
    public QueryResult<ColdMigrationTemplateInfo> query(ColdMigrationTemplateQuery query,
                                                        Optional<Set<UUID>> inMemFilteredIds,
                                                        String owner,
                                                        boolean isAdmin) {
        Specification<ColdMigrationTemplateEntity> spec = queryToSpecification(query, inMemFilteredIds, owner, isAdmin);
        return pagingUtil.process(
                templateRepository.findAll(spec, pagingUtil.limitAndOffset(query.limit, query.offset, DEFAULT_SORT)),
                query.limit,
                query.offset,
                this::toColdMigrationTemplate);
    }

    /**
     * The template is loaded by id alone, so the current owner is not checked. The new owner is
     * written at commit because the entity is managed in this transaction.
     */
    @Transactional
    public ColdMigrationTemplateInfo chown(UUID templateId, String owner) {
        var entity = templateRepository.findById(templateId)
                .orElseThrow(() -> new ColdMigrationTemplateNotFoundException(templateId.toString()));
        entity.setOwner(owner);
        return toColdMigrationTemplate(entity);
    }

    @Transactional(readOnly = true)
    public Set<UUID> getAllIds() {
        return templateRepository.getAllIds();
    }

    /**
     * Nulls fill the slots with no stored value. This constructor takes powerOn before
     * delayedSync, the reverse of the order in ColdMigrationInfo. createdAt becomes epoch
     * milliseconds, or -1 when it is unset.
     */
    protected ColdMigrationTemplateInfo toColdMigrationTemplate(ColdMigrationTemplateEntity entity) {
        return new ColdMigrationTemplateInfo(
                entity.getId(),
                entity.getOwner(),
                null,
                null,
                null,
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
                entity.isPowerOn(),
                entity.isDelayedSync(),
                entity.getCreatedAt() == null ? -1 : entity.getCreatedAt().getTime());
    }

    /**
     * Admins start from the always-true predicate and others from an owner match. A present id set
     * narrows either case to ids in that set.
     */
    protected Specification<ColdMigrationTemplateEntity> queryToSpecification(
            ColdMigrationTemplateQuery query, Optional<Set<UUID>> inMemFilteredIds, String owner, boolean isAdmin) {
        Specification<ColdMigrationTemplateEntity> specs;
        if (isAdmin) {
            specs = Specification.where(SPEC_TRUE);
        } else {
            specs = Specification.where(byOwner(owner));
        }
        if (inMemFilteredIds.isPresent()) {
            specs = specs.and(byTemplateIds(inMemFilteredIds.get()));
        }
        return specs;
    }

    /**
     * Matches owners without regard to case by lower-casing both sides, so "Admin" matches a
     * stored "admin".
     */
    protected Specification<ColdMigrationTemplateEntity> byOwner(String owner) {
        return ((Specification<ColdMigrationTemplateEntity> & Serializable) (root, query, builder) ->
                builder.equal(builder.lower(root.get("owner")), owner.toLowerCase()));
    }

    /**
     * Keeps only rows whose id is in the given collection.
     */
    protected Specification<ColdMigrationTemplateEntity> byTemplateIds(Collection<UUID> ids) {
        return ((Specification<ColdMigrationTemplateEntity> & Serializable) (root, query, builder) ->
                root.get("id").in(ids));
    }

}
