/*
 * Stores manager-side recovery plans and their ordered steps, supplying the entity construction,
 * cloning and replication-merging hooks that the generic RecoveryPlanRepo base calls, plus step
 * queries and counts. Steps are linked to replications through RecoveryStepReplicationEntity join
 * rows, built from ids resolved in ReplicationRepository. The list-returning reads fetch
 * replication projections in one query, group them by step id, then map each step entity to a
 * RecoveryStepInfo, so a step with no links gets an empty list. The three injected Spring Data
 * repositories are the state every method works through.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.ReplicatedResource;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.ManagerRecoveryPlanEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanRepository;
import com.vmware.h4.manager.model.ManagerRecoveryStepEntity;
import com.vmware.h4.manager.model.ManagerRecoveryStepRepository;
import com.vmware.h4.manager.model.RecoveryStepReplicationEntity;
import com.vmware.h4.recoveryplan.RecoveryPlanRepo;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionInfoEntity;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepReplicationProjection;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ManagerRecoveryPlanRepo extends RecoveryPlanRepo<ManagerRecoveryPlanEntity,ManagerRecoveryStepEntity> {
    @Autowired
    protected ManagerRecoveryPlanRepository recoveryPlanRepository;
    @Autowired
    protected ManagerRecoveryStepRepository recoveryStepRepository;
    @Autowired
    protected ReplicationRepository replicationRepository;

    /**
     * A new plan gets a random id and a NOT_STARTED execution record whose other fields are null;
     * scheduledSyncTime is read as epoch milliseconds and stays null when unset, and no step list
     * is passed.
     */
    @Override
    protected ManagerRecoveryPlanEntity initPlanEntity(NewRecoveryPlanSettings newPlan, String owner) {
        return new ManagerRecoveryPlanEntity(UUID.randomUUID(), newPlan.displayName, newPlan.description, newPlan.isMigration,
                newPlan.scheduledSyncTime == null ? null : new Date(newPlan.scheduledSyncTime), owner,
                new RecoveryPlanExecutionInfoEntity(RecoveryPlanState.NOT_STARTED, null, null, null), null);
    }

    @Override
    protected ManagerRecoveryPlanEntity clonePlan(ManagerRecoveryPlanEntity entity, List<ManagerRecoveryStepEntity> clonedSteps) {
        // The clone keeps the descriptive fields and schedule but starts over at NOT_STARTED with
        // a fresh id.
        ManagerRecoveryPlanEntity clone = new ManagerRecoveryPlanEntity(UUID.randomUUID(), entity.getDisplayName(),
                entity.getDescription(), entity.isMigration(), entity.getScheduledSyncTime(), entity.getOwner(),
                new RecoveryPlanExecutionInfoEntity(RecoveryPlanState.NOT_STARTED, null, null, null), clonedSteps);
        // cloneStep copies the original plan reference into each step, so the steps must be
        // pointed at the clone here or they would stay attached to the source plan.
        clone.getSteps().forEach(s -> s.setRecoveryPlan(clone));
        return clone;
    }

    @Override
    protected ManagerRecoveryStepEntity cloneStep(ManagerRecoveryStepEntity entity, boolean keepReplications) {
        // Sequence, name, delay and prompt are copied, while state is reset to NOT_STARTED and the
        // recovered flag to false.
        ManagerRecoveryStepEntity clone = new ManagerRecoveryStepEntity(UUID.randomUUID(), entity.getRecoveryPlan(),
                entity.getSequence(), entity.getName(), entity.getDelay(), entity.getPrompt(), RecoveryPlanState.NOT_STARTED, false);
        // Links are rebuilt as new join rows owned by the clone rather than shared with the source
        // step.
        if (keepReplications) {
            clone.setReplicationRelations(entity.getReplicationRelations().stream()
                    .map(rel -> new RecoveryStepReplicationEntity(clone, rel.getReplication()))
                    .collect(Collectors.toSet()));
        }
        return clone;
    }

    @Override
    protected void mergeReplications(RecoveryStepSettings settings, ManagerRecoveryStepEntity stepEntity) {
        if (CollectionUtil.hasElements(settings.replications)) {
            // Keep existing relations that are still requested and add only the new ones
            Set<String> newReplications = settings.replications.stream().map(rr -> rr.replicationId).collect(Collectors.toSet());
            Set<RecoveryStepReplicationEntity> currentRelations = stepEntity.getReplicationRelations();
            // Set.remove returns true only for ids that were requested, so matching relations are
            // kept and their ids are dropped from the request set. Example: current {A,B},
            // requested {B,C}: A is removed, B is kept, and only C is left to add, giving {B,C}.
            currentRelations.removeIf(e -> !newReplications.remove(e.getReplication().getId()));
            currentRelations.addAll(toStepReplicationEntities(stepEntity, newReplications));
        } else {
            // A null or empty replication list in the settings removes every link from the step.
            stepEntity.getReplicationRelations().clear();
        }
    }

    /**
     * Adds a step at the end of the plan and returns it as seen by the given caller.
     */
    public RecoveryStepInfo addRecoveryStep(UUID recoveryPlanId, RecoveryStepSettings settings, String owner, boolean isAdmin) {
        ManagerRecoveryPlanEntity planEntity = recoveryPlanRepository.getById(recoveryPlanId);
        // The new step goes after the highest existing sequence; with a current maximum of 3 it
        // gets 4.
        int sequence = recoveryStepRepository.getMaxSequence(recoveryPlanId) + 1;
        ManagerRecoveryStepEntity stepEntity = new ManagerRecoveryStepEntity(UUID.randomUUID(), planEntity,
                sequence, settings.name, Objects.requireNonNullElse(settings.delay, 0L), settings.prompt, RecoveryPlanState.NOT_STARTED, false);
        // Null replications produce an empty link set rather than a null one.
        stepEntity.setReplicationRelations(toStepReplicationEntities(stepEntity, settings.replications == null ? null
                : settings.replications.stream().map(rr -> rr.replicationId).collect(Collectors.toSet())));
        return toRecoveryStepInfo(recoveryStepRepository.save(stepEntity), owner, isAdmin);
    }

    public QueryResult<RecoveryStepInfo> queryRecoverySteps(UUID recoveryPlanId, RecoveryStepQuery query, String owner, boolean isAdmin) {
        Sort sort = STEPS_SORT;
        // One projection query, filtered by owner and admin flag, serves the whole page instead of
        // one query per step.
        Map<UUID, List<RecoveryStepReplicationProjection>> stepToReplications = recoveryStepRepository.getReplications(recoveryPlanId, null, owner, isAdmin).stream()
                .collect(Collectors.groupingBy(RecoveryStepReplicationProjection::getStepId));
        Specification<ManagerRecoveryStepEntity> spec = this.queryToSpecification(query, owner, isAdmin);
        // The caller's filter is narrowed to this plan before paging with the fixed STEPS_SORT.
        spec = spec.and(byRecoveryPlanId(recoveryPlanId));
        return this.pagingUtil.process(
                recoveryStepRepository.findAll(spec, this.pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
                query.limit, query.offset, s -> toRecoveryStepInfo(s, stepToReplications.getOrDefault(s.getId(), Collections.emptyList())));
    }

    /**
     * Single-step variant, used after a save, which runs its own projection query restricted to
     * this step id.
     */
    @Override
    protected RecoveryStepInfo toRecoveryStepInfo(ManagerRecoveryStepEntity entity, String owner, boolean isAdmin) {
        UUID planId = entity.getRecoveryPlan().getId();
        List<RecoveryStepReplicationProjection> stepReplications = recoveryStepRepository.getReplications(planId, entity.getId(), owner, isAdmin);
        return toRecoveryStepInfo(entity, stepReplications);
    }

    /**
     * Each projection becomes a ReplicatedResource with the resource type fixed to "VM".
     */
    private RecoveryStepInfo toRecoveryStepInfo(ManagerRecoveryStepEntity entity, List<RecoveryStepReplicationProjection> replications) {
        return new RecoveryStepInfo(entity.getId(), entity.getRecoveryPlan().getId(), entity.getSequence(), entity.getName(),
                entity.getDelay(), entity.getPrompt(), entity.getState(),
                entity.isRecovered(), replications.stream().map(proj ->
                new ReplicatedResource(proj.getReplicationId(), proj.getResourceName(), "VM"))
                .collect(Collectors.toList()));
    }

    /**
     * Returns the steps of every plan with all their replications, with no owner filter.
     */
    public List<RecoveryStepInfo> allSteps() {
        Map<UUID, List<RecoveryStepReplicationProjection>> stepToReplications = recoveryStepRepository.getAllReplications().stream()
                .collect(Collectors.groupingBy(RecoveryStepReplicationProjection::getStepId));
        return recoveryStepRepository.findAll().stream()
                .map(s -> this.toRecoveryStepInfo(s, stepToReplications.getOrDefault(s.getId(), Collections.emptyList())))
                .collect(Collectors.toList());
    }

    public List<RecoveryStepInfo> allStepsForPlan(UUID recoveryPlanId, String owner, boolean isAdmin) {
        Map<UUID, List<RecoveryStepReplicationProjection>> stepToReplications = recoveryStepRepository.getReplications(recoveryPlanId, null, owner, isAdmin).stream()
                .collect(Collectors.groupingBy(RecoveryStepReplicationProjection::getStepId));
        // Steps come back in sequence order, each paired with its replications from the grouped
        // owner-filtered projections.
        return recoveryStepRepository.findAllByRecoveryPlanIdOrderBySequence(recoveryPlanId).stream()
                .map(s -> this.toRecoveryStepInfo(s, stepToReplications.getOrDefault(s.getId(), Collections.emptyList())))
                .collect(Collectors.toList());
    }

    /**
     * Both count methods delegate to repository queries that take the same owner and admin filter.
     */
    public int countReplicationsInPlan(UUID recoveryPlanId, String owner, boolean isAdmin) {
        return recoveryStepRepository.countReplicationsInPlan(recoveryPlanId, owner, isAdmin);
    }

    public int countReplicationsInStep(UUID recoveryStepId, String owner, boolean isAdmin) {
        return recoveryStepRepository.countReplicationsInStep(recoveryStepId, owner, isAdmin);
    }

    /**
     * Read-only transactions wrap these id lookups, which return sets of replication id strings.
     */
    @Transactional(readOnly = true)
    public Set<String> getPlanReplicationIds(UUID recoveryPlanId, UUID recoveryStepId) {
        return recoveryStepRepository.getPlanReplicationsIds(recoveryPlanId, recoveryStepId);
    }

    @Transactional(readOnly = true)
    public Set<String> getPlanReplicationsExcludingStep(UUID recoveryPlanId, UUID excludedStepId, String owner, boolean isAdmin) {
        return recoveryStepRepository.getReplicationsExcludingStep(recoveryPlanId, excludedStepId, owner, isAdmin);
    }

    /**
     * Null input yields a new mutable HashSet, because mergeReplications later adds to and removes
     * from the set stored on the step.
     */
    private Set<RecoveryStepReplicationEntity> toStepReplicationEntities(ManagerRecoveryStepEntity stepEntity, Collection<String> replicationIds) {
        if (replicationIds == null) {
            return new HashSet<>();
        }
        // Each replication id is resolved through replicationRepository.getById and wrapped in a
        // join row owned by the given step.
        return replicationIds.stream()
                .map(repId -> replicationRepository.getById(repId))
                .map(re -> new RecoveryStepReplicationEntity(stepEntity, re))
                .collect(Collectors.toSet());
    }
}
