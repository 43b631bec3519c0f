/*
 * Cloud-side recovery plan storage: creates and clones plan and step entities, keeps each step's
 * VM and vApp replication links in line with requested settings, and turns steps into
 * RecoveryStepInfo views that carry their replicated resources. The multi-step read methods fetch
 * replication projections once, group them by step id, and then resolve each step from those maps.
 * The single-step path instead issues its own two queries per step. Plan queries extend the
 * superclass specification with an optional data-engine filter. All persistence goes through the
 * Spring-injected JPA repositories declared below.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.recoveryplan.CloudRecoveryPlanQuery;
import com.vmware.h4.cloud.model.CloudRecoveryPlanRepository;
import com.vmware.h4.cloud.model.CloudRecoveryStepRepository;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.RecoveryPlanEntity;
import com.vmware.h4.cloud.model.RecoveryStepEntity;
import com.vmware.h4.cloud.model.RecoveryStepVappReplicationEntity;
import com.vmware.h4.cloud.model.RecoveryStepVmReplicationEntity;
import com.vmware.h4.cloud.model.VAppReplicationRepository;
import com.vmware.h4.cloud.model.VmReplicationRepository;
import com.vmware.h4.cloud.model.projection.RecoveryStepVappVmReplications;
import com.vmware.h4.cloud.model.projection.VappReplicationProjection;
import com.vmware.h4.cloud.model.projection.VmRepIdVappRepIdProjection;
import com.vmware.h4.cloud.model.projection.VmReplicationProjection;
import com.vmware.h4.cloud.service.DataEngineService;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.ReplicatedResource;
import com.vmware.h4.recoveryplan.RecoveryPlanRepo;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionInfoEntity;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepReplicationProjection;
import com.vmware.rest.client.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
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
public class CloudRecoveryPlanRepo extends RecoveryPlanRepo<RecoveryPlanEntity, RecoveryStepEntity> {

   @Autowired
   protected CloudRecoveryPlanRepository recoveryPlanRepository;

   @Autowired
   protected CloudRecoveryStepRepository recoveryStepRepository;

   @Autowired
   protected VmReplicationRepository vmReplicationRepository;

   @Autowired
   protected VAppReplicationRepository vappReplicationRepository;

   /**
    * A new plan gets a random id, a NOT_STARTED execution record with empty details and no step
    * list; scheduledSyncTime becomes a Date, read as milliseconds since the epoch, only when it
    * was supplied.
    */
   @Override
   protected RecoveryPlanEntity initPlanEntity(NewRecoveryPlanSettings newPlan, String owner) {
      return new RecoveryPlanEntity(
            UUID.randomUUID(),
            newPlan.displayName,
            newPlan.description,
            newPlan.isMigration,
            newPlan.scheduledSyncTime == null ? null : new Date(newPlan.scheduledSyncTime),
            owner,
            new RecoveryPlanExecutionInfoEntity(RecoveryPlanState.NOT_STARTED, null, null, null),
            null);
   }

   /**
    * The clone copies the descriptive fields and owner but gets a new id and a fresh NOT_STARTED
    * execution record, so no run history carries over.
    */
   @Override
   protected RecoveryPlanEntity clonePlan(RecoveryPlanEntity entity, List<RecoveryStepEntity> clonedSteps) {
      RecoveryPlanEntity clone = new RecoveryPlanEntity(
            UUID.randomUUID(),
            entity.getDisplayName(),
            entity.getDescription(),
            entity.isMigration(),
            entity.getScheduledSyncTime(),
            entity.getOwner(),
            new RecoveryPlanExecutionInfoEntity(RecoveryPlanState.NOT_STARTED, null, null, null),
            clonedSteps);
      // cloneStep copies the source step's plan reference, so each cloned step still points at the
      // original plan until it is re-parented here; without this the clone's steps would be saved
      // under the source plan.
      clone.getSteps().forEach(s -> s.setRecoveryPlan(clone));
      return clone;
   }

   /**
    * The cloned step keeps plan, sequence, name, delay and prompt, but gets a new id, state
    * NOT_STARTED and recovered=false.
    */
   @Override
   protected RecoveryStepEntity cloneStep(RecoveryStepEntity entity, boolean keepReplications) {
      RecoveryStepEntity clone = new RecoveryStepEntity(
            UUID.randomUUID(),
            entity.getRecoveryPlan(),
            entity.getSequence(),
            entity.getName(),
            entity.getDelay(),
            entity.getPrompt(),
            RecoveryPlanState.NOT_STARTED,
            false);
      // New relation entities are built against the clone while reusing the same replication
      // entities, so both steps link to identical replications; without the flag the clone keeps
      // only what the constructor gives it.
      if (keepReplications) {
         clone.setVmReplicationRelations(
               entity.getVmReplicationRelations()
                     .stream()
                     .map(rel -> new RecoveryStepVmReplicationEntity(clone, rel.getVmReplication()))
                     .collect(Collectors.toSet()));
         clone.setVappReplicationRelations(
               entity.getVappReplicationRelations()
                     .stream()
                     .map(rel -> new RecoveryStepVappReplicationEntity(clone, rel.getVappReplication()))
                     .collect(Collectors.toSet()));
      }
      return clone;
   }

   /**
    * Reconciles the step's links with the requested ids per type, keeping existing relation
    * entities that are still wanted instead of recreating them.
    */
   @Override
   protected void mergeReplications(RecoveryStepSettings settings, RecoveryStepEntity stepEntity) {
      Map<String, Set<String>> idsByReplicationType = groupReplicationsByType(settings);
      if (CollectionUtil.hasElements(idsByReplicationType.get("VAPP"))) {
         Set<String> newVappReplications = idsByReplicationType.get("VAPP");
         Set<RecoveryStepVappReplicationEntity> currentVappRelations = stepEntity.getVappReplicationRelations();
         // Each existing link removes its id from the requested set, and is itself dropped when
         // that removal fails. Afterwards the set holds only ids not yet linked. Example: links
         // {a,b}, request {b,c}: a is dropped, b stays and leaves the request, {c} remains to add.
         currentVappRelations.removeIf(e -> !newVappReplications.remove(e.getVappReplication().getId()));
         currentVappRelations.addAll(toStepVappEntities(stepEntity, newVappReplications));
      } else {
         // An absent or empty VAPP group means the request names no vApps, so every vApp link is
         // removed.
         stepEntity.getVappReplicationRelations().clear();
      }
      if (CollectionUtil.hasElements(idsByReplicationType.get("VM"))) {
         Set<String> newVmReplications = idsByReplicationType.get("VM");
         Set<RecoveryStepVmReplicationEntity> currentVmRelations = stepEntity.getVmReplicationRelations();
         currentVmRelations.removeIf(e -> !newVmReplications.remove(e.getVmReplication().getId()));
         currentVmRelations.addAll(toStepVmEntities(stepEntity, newVmReplications));
      } else {
         stepEntity.getVmReplicationRelations().clear();
      }
   }

   /**
    * Upper-casing makes type matching case-insensitive and duplicate ids collapse in the sets.
    * Example: [(vm,r1),(VM,r2),(vApp,r3)] gives {VM:{r1,r2}, VAPP:{r3}}. Keys other than VM and
    * VAPP are never read by the callers here.
    */
   protected Map<String, Set<String>> groupReplicationsByType(RecoveryStepSettings settings) {
      return settings.replications.stream().collect(
            Collectors.groupingBy(r -> r.resourceType.toUpperCase(), Collectors.mapping(r -> r.replicationId, Collectors.toSet())));
   }

   /**
    * The new step goes after the plan's current highest sequence (max 3 gives 4), and a null delay
    * becomes 0. A type with no ids yields a null group, which the helpers turn into an empty set.
    */
   public RecoveryStepInfo addRecoveryStep(UUID recoveryPlanId, RecoveryStepSettings settings, String owner, boolean isAdmin) {
      RecoveryPlanEntity planEntity = recoveryPlanRepository.getById(recoveryPlanId);
      int sequence = recoveryStepRepository.getMaxSequence(recoveryPlanId) + 1;
      RecoveryStepEntity stepEntity = new RecoveryStepEntity(
            UUID.randomUUID(),
            planEntity,
            sequence,
            settings.name,
            Objects.requireNonNullElse(settings.delay, 0L),
            settings.prompt,
            RecoveryPlanState.NOT_STARTED,
            false);
      Map<String, Set<String>> idsByReplicationType = groupReplicationsByType(settings);
      stepEntity.setVmReplicationRelations(toStepVmEntities(stepEntity, idsByReplicationType.get("VM")));
      stepEntity.setVappReplicationRelations(toStepVappEntities(stepEntity, idsByReplicationType.get("VAPP")));
      return toRecoveryStepInfo(recoveryStepRepository.save(stepEntity), owner, isAdmin);
   }

   /**
    * Replication projections for the plan are fetched once with a null step id and grouped by step
    * id, so each paged step is filled by map lookups; steps with no entry get empty lists.
    */
   public QueryResult<RecoveryStepInfo> queryRecoverySteps(UUID recoveryPlanId, RecoveryStepQuery query, String owner, boolean isAdmin) {
      Sort sort = STEPS_SORT;
      Map<UUID, List<RecoveryStepReplicationProjection>> stepToVmReplications = recoveryStepRepository
            .getVmReplications(recoveryPlanId, null, owner, isAdmin).stream().collect(Collectors.groupingBy(proj -> proj.getStepId()));
      Map<UUID, List<RecoveryStepReplicationProjection>> stepToVappReplications = recoveryStepRepository
            .getVappReplications(recoveryPlanId, null, owner, isAdmin).stream().collect(Collectors.groupingBy(proj -> proj.getStepId()));
      Specification<RecoveryStepEntity> spec = queryToSpecification(query, owner, isAdmin);
      // The caller's query filters are narrowed to this plan before paging by limit and offset
      // under STEPS_SORT.
      spec = spec.and(byRecoveryPlanId(recoveryPlanId));
      return pagingUtil.process(
            recoveryStepRepository.findAll(spec, pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
            query.limit,
            query.offset,
            s -> toRecoveryStepInfo(s, stepToVmReplications.getOrDefault(s.getId(), Collections.emptyList()), stepToVappReplications
                  .getOrDefault(s.getId(), Collections.emptyList())));
   }

   /**
    * Covers every step in every plan with no owner or admin filter, using the same
    * group-then-lookup approach.
    */
   public List<RecoveryStepInfo> allSteps() {
      Map<UUID, List<RecoveryStepReplicationProjection>> stepToVmReplications = recoveryStepRepository
            .getAllVmReplications()
            .stream()
            .collect(Collectors.groupingBy(proj -> proj.getStepId()));
      Map<UUID, List<RecoveryStepReplicationProjection>> stepToVappReplications = recoveryStepRepository
            .getAllVappReplications()
            .stream()
            .collect(Collectors.groupingBy(proj -> proj.getStepId()));
      return recoveryStepRepository
            .findAll()
            .stream()
            .map(s -> toRecoveryStepInfo(s, stepToVmReplications.getOrDefault(s.getId(), Collections.emptyList()), stepToVappReplications
                  .getOrDefault(s.getId(), Collections.emptyList())))
            .collect(Collectors.toList());
   }

   /**
    * Same map-based mapping as queryRecoverySteps, but returns the plan's whole step list ordered
    * by sequence, without paging.
    */
   public List<RecoveryStepInfo> allStepsForPlan(UUID recoveryPlanId, String owner, boolean isAdmin) {
      Map<UUID, List<RecoveryStepReplicationProjection>> stepToVmReplications = recoveryStepRepository
            .getVmReplications(recoveryPlanId, null, owner, isAdmin).stream().collect(Collectors.groupingBy(proj -> proj.getStepId()));
      Map<UUID, List<RecoveryStepReplicationProjection>> stepToVappReplications = recoveryStepRepository
            .getVappReplications(recoveryPlanId, null, owner, isAdmin).stream().collect(Collectors.groupingBy(proj -> proj.getStepId()));
      return recoveryStepRepository
            .findAllByRecoveryPlanIdOrderBySequence(recoveryPlanId)
            .stream()
            .map(s -> toRecoveryStepInfo(s, stepToVmReplications.getOrDefault(s.getId(), Collections.emptyList()), stepToVappReplications
                  .getOrDefault(s.getId(), Collections.emptyList())))
            .collect(Collectors.toList());
   }

   /**
    * Both counts hand owner and admin flag straight to the VM-replication count queries.
    */
   public int countReplicationsInPlan(UUID recoveryPlanId, String owner, boolean isAdmin) {
      return recoveryStepRepository.countVmReplicationsInPlan(recoveryPlanId, owner, isAdmin);
   }

   public int countReplicationsInStep(UUID recoveryStepId, String owner, boolean isAdmin) {
      return recoveryStepRepository.countVmReplicationsInStep(recoveryStepId, owner, isAdmin);
   }

   /**
    * An empty result from the repository is reported as false.
    */
   @Transactional(readOnly = true)
   public boolean isDmBasedPlan(UUID recoveryPlanId) {
      return recoveryPlanRepository.isDmBasedPlan(recoveryPlanId).orElse(false);
   }

   /**
    * Merges the H4 ids from VM links and vApp links; the HashSet removes any id reported by both
    * queries.
    */
   @Transactional(readOnly = true)
   public Set<String> getPlanReplicationsH4Ids(UUID recoveryPlanId, UUID recoveryStepId) {
      Set<String> result = new HashSet<>();
      result.addAll(recoveryStepRepository.getPlanVmReplicationsH4Ids(recoveryPlanId, recoveryStepId));
      result.addAll(recoveryStepRepository.getPlanVappReplicationsH4Ids(recoveryPlanId, recoveryStepId));
      return result;
   }

   /**
    * Both queries return vApp-id/VM-id pairs for steps other than excludedStepId. Grouping by vApp
    * id gives, for example, {v1:{m1,m2}} from pairs (v1,m1) and (v1,m2).
    */
   @Transactional(readOnly = true)
   public Map<String, Set<String>> getPlanReplicationsExcludingStep(UUID recoveryPlanId, UUID excludedStepId, String owner, boolean isAdmin) {
      List<VmRepIdVappRepIdProjection> all = new ArrayList<>();
      all.addAll(recoveryStepRepository.getVmReplicationsExcludingStep(recoveryPlanId, excludedStepId, owner, isAdmin));
      all.addAll(
            recoveryStepRepository
                  .getVmReplicationsForVappReplicationsExcludingStep(recoveryPlanId, excludedStepId, owner, isAdmin));

      return all.stream().collect(Collectors.groupingBy(p -> p.getVappReplicationId(), Collectors.mapping(p -> p.getVmReplicationId(),
            Collectors.toSet())));
   }

   /**
    * The write runs in its own transaction through the plan repository's update method.
    */
   @Transactional
   public void initDataEngine(UUID recoveryPlanId, DataEngine dataEngine) {
      recoveryPlanRepository.setDataEngine(recoveryPlanId, dataEngine);
   }

   /**
    * Null ids give an empty mutable set rather than null, so setters and addAll callers need no
    * null check. Each id is resolved with getById and wrapped in a relation bound to stepEntity.
    */
   private Set<RecoveryStepVmReplicationEntity> toStepVmEntities(RecoveryStepEntity stepEntity, Collection<String> vmReplicationIds) {
      if (vmReplicationIds == null) {
         return new HashSet<>();
      }
      return vmReplicationIds
            .stream()
            .map(repId -> vmReplicationRepository.getById(repId))
            .map(re -> new RecoveryStepVmReplicationEntity(stepEntity, re))
            .collect(Collectors.toSet());
   }

   private Set<RecoveryStepVappReplicationEntity> toStepVappEntities(RecoveryStepEntity stepEntity, Collection<String> vappReplicationIds) {
      if (vappReplicationIds == null) {
         return new HashSet<>();
      }
      return vappReplicationIds
            .stream()
            .map(repId -> vappReplicationRepository.getById(repId))
            .map(re -> new RecoveryStepVappReplicationEntity(stepEntity, re))
            .collect(Collectors.toSet());
   }

   /**
    * Runs two queries for the single step. The multi-step methods avoid this per-step cost by
    * using the grouped maps instead.
    */
   @Override
   protected RecoveryStepInfo toRecoveryStepInfo(RecoveryStepEntity entity, String owner, boolean isAdmin) {
      UUID planId = entity.getRecoveryPlan().getId();
      List<RecoveryStepReplicationProjection> stepVmReplications = recoveryStepRepository.getVmReplications(planId, entity.getId(), owner, isAdmin);
      List<RecoveryStepReplicationProjection> stepVappReplications = recoveryStepRepository.getVappReplications(planId, entity.getId(), owner, isAdmin);
      return toRecoveryStepInfo(entity, stepVmReplications, stepVappReplications);
   }

   /**
    * VM resources come first, then vApps. The "VM" and "VAPP" tags match the keys
    * groupReplicationsByType produces, so returned resources can be sent back as step settings.
    */
   private RecoveryStepInfo toRecoveryStepInfo(RecoveryStepEntity entity,
                                               List<RecoveryStepReplicationProjection> vmReplications,
                                               List<RecoveryStepReplicationProjection> vappReplications) {
      List<ReplicatedResource> replicatedResources = new ArrayList<>();
      vmReplications.stream()
            .map(proj -> new ReplicatedResource(proj.getReplicationId(), proj.getResourceName(), "VM"))
            .forEach(replicatedResources::add);
      vappReplications.stream()
            .map(proj -> new ReplicatedResource(proj.getReplicationId(), proj.getResourceName(), "VAPP"))
            .forEach(replicatedResources::add);
      return new RecoveryStepInfo(
            entity.getId(),
            entity.getRecoveryPlan().getId(),
            entity.getSequence(),
            entity.getName(),
            entity.getDelay(),
            entity.getPrompt(),
            entity.getState(),
            entity.isRecovered(),
            replicatedResources);
   }

   /**
    * The data-engine filter is added only for a CloudRecoveryPlanQuery whose dataEngine Optional
    * holds a value that fromString maps to a non-null engine. Matching plans are then those with
    * that engine or with no engine set at all.
    */
   @Override
   protected Specification<RecoveryPlanEntity> queryToSpecification(RecoveryPlanQuery query, String owner, boolean isAdmin) {
      Specification<RecoveryPlanEntity> specs = super.queryToSpecification(query, owner, isAdmin);
      if (query instanceof CloudRecoveryPlanQuery) {
         CloudRecoveryPlanQuery cloudQuery = (CloudRecoveryPlanQuery) query;
         if (cloudQuery.dataEngine.map(DataEngineService::fromString).isPresent()) {
            specs = specs.and(byNullDataEngine().or(byDataEngine(DataEngineService.fromStringOpt(cloudQuery.dataEngine))));
         }
      }
      return specs;
   }

   /**
    * One entry is built per step-to-vApp relation of the plan. Non-admin callers see only vApps
    * whose owner matches case-insensitively, and within those only VMs they own. Admins see
    * everything.
    */
   public Set<RecoveryStepVappVmReplications> getStepsAndVappAndVmReplications(UUID recoveryPlanId, String owner, boolean isAdmin) {
      final Set<RecoveryStepVappReplicationEntity> stepToVappReplicationsEntity = recoveryStepRepository.getStepsAndVappAndVmReplications(recoveryPlanId);
      final Set<RecoveryStepVappVmReplications> stepToVappVmReplications = new HashSet<>();

      stepToVappReplicationsEntity.forEach(s -> {
         if(isAdmin || s.getVappReplication().getOwner().equalsIgnoreCase(owner)) {
            final UUID stepId = s.getRecoveryStep().getId();
            final Set<VmReplicationProjection> vmReplications = s.getVappReplication().getVmReplications().stream()
                  .filter(r -> isAdmin || r.getOwner().equalsIgnoreCase(owner))
                  .map(r -> new VmReplicationProjection(r.getId(), r.getVmName()))
                  .collect(Collectors.toSet());
            final VappReplicationProjection vappReplication = new VappReplicationProjection(s.getVappReplication().getId(),
                  s.getVappReplication().getvAppDescriptorEntity().getName());
            stepToVappVmReplications.add(new RecoveryStepVappVmReplications(stepId, vappReplication, vmReplications));
         }
      });
      return stepToVappVmReplications;
   }

   /**
    * The intersection cast makes the lambda Serializable as well as a Specification. The same cast
    * is used in byNullDataEngine.
    */
   protected static Specification<RecoveryPlanEntity> byDataEngine(DataEngine dataEngine) {
      return (Specification<RecoveryPlanEntity> & Serializable) (root, query, builder) -> builder.equal(root.<DataEngine>get(
            "dataEngine"), dataEngine);
   }

   protected static Specification<RecoveryPlanEntity> byNullDataEngine() {
      return (Specification<RecoveryPlanEntity> & Serializable) (root, query, builder) -> root.<DataEngine>get("dataEngine").isNull();
   }

}
