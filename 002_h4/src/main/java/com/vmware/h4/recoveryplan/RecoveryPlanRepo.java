/*
 * Turns recovery plans and their ordered steps into API info objects by way of the JPA plan and
 * step repositories. Subclasses supply the concrete entity types, plan and step creation and
 * cloning, replication handling and step conversion; this class holds the shared create, update,
 * clone, execution-state, step-ordering and query logic. Reads that take owner and isAdmin pass
 * them to the repository or to a Specification, so non-admins see only their own plans. The steps
 * of one plan keep sequence numbers with no gaps, and moveRecoveryStep and deleteStep renumber
 * them. Several update methods change managed entities without calling save and rely on the
 * transaction commit to write them.
 */
package com.vmware.h4.recoveryplan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.RecoveryPlanNotFoundException;
import com.vmware.h4.exceptions.common.RecoveryStepNotFoundException;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionInfoEntity;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanRepository;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepRepository;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository on top of {@link RecoveryPlanRepository}, {@link RecoveryStepRepository}
 *
 */
public abstract class RecoveryPlanRepo<PE extends RecoveryPlanEntityBase, SE extends RecoveryStepEntityBase> {

   private static final Logger log = LoggerFactory.getLogger(RecoveryPlanRepo.class);
   /**
    * Used when a plan query gives no sort.
    */
   protected static final Sort DEFAULT_SORT = Sort.by(Sort.Direction.ASC, "displayName");
   /**
    * Ascending by sequence, so the first row of a page is the lowest matching step.
    */
   protected static final Sort STEPS_SORT = Sort.by(Sort.Direction.ASC, "sequence");

   /**
    * A conjunction with no terms is always true, so it serves as the starting filter that admin
    * queries add conditions to.
    */
   protected final Specification<PE> SPEC_TRUE = (root, query, builder) -> builder.and();
   protected final Specification<SE> SPEC_TRUE_STEPS = (root, query, builder) -> builder.and();

   @Autowired
   protected RecoveryPlanRepository<PE> recoveryPlanRepository;
   @Autowired
   protected RecoveryStepRepository<SE> recoveryStepRepository;
   @Autowired
   protected PagingUtil pagingUtil;
   @Autowired
   protected GenericServerExceptionProvider exceptionProvider;

   /**
    * Stores ApiError as a JSON string in the execution info's lastError, and reads it back.
    */
   protected ObjectMapper mapper = new ObjectMapper();

   /**
    * Hooks for subclasses: entity creation and cloning, replication merging, and step-to-info
    * conversion, which also gets the caller's owner and admin flag.
    */
   protected abstract PE initPlanEntity(NewRecoveryPlanSettings newPlan, String owner);
   protected abstract PE clonePlan(PE entity, List<SE> steps);
   protected abstract SE cloneStep(SE step, boolean keepReplications);
   protected abstract void mergeReplications(RecoveryStepSettings settings, SE step);
   protected abstract RecoveryStepInfo toRecoveryStepInfo(SE e, String owner, boolean isAdmin);
   @Transactional(readOnly = true)
   public abstract QueryResult<RecoveryStepInfo> queryRecoverySteps(UUID recoveryPlanId, RecoveryStepQuery query,
      String owner, boolean isAdmin);
   @Transactional(readOnly = true)
   public abstract List<RecoveryStepInfo> allSteps();
   @Transactional(readOnly = true)
   public abstract List<RecoveryStepInfo> allStepsForPlan(UUID recoveryPlanId, String owner, boolean isAdmin);
   @Transactional
   public abstract RecoveryStepInfo addRecoveryStep(UUID recoveryPlanId, RecoveryStepSettings settings, String owner, boolean isAdmin);
   @Transactional(readOnly = true)
   public abstract int countReplicationsInPlan(UUID recoveryPlanId, String owner, boolean isAdmin);
   @Transactional(readOnly = true)
   public abstract int countReplicationsInStep(UUID recoveryStepId, String owner, boolean isAdmin);

   @Transactional(readOnly = true)
   public List<RecoveryPlanInfo> all() {
      // Loads every plan without any owner filter.
      return recoveryPlanRepository.findAll().stream().map(this::toRecoveryPlanInfo).collect(Collectors.toList());
   }

   @Transactional(readOnly = true)
   public RecoveryPlanInfo getRecoveryPlan(UUID recoveryPlanId, String owner, boolean isAdmin) {
      return toRecoveryPlanInfo(getRecoveryPlanEntity(recoveryPlanId, owner, isAdmin));
   }

   /**
    * The repository applies the owner and admin check, so a plan that exists but belongs to
    * someone else fails with the same not-found exception as a missing one.
    */
   protected PE getRecoveryPlanEntity(UUID recoveryPlanId, String owner, boolean isAdmin) {
      return recoveryPlanRepository.findByIdAndOwner(recoveryPlanId, owner, isAdmin).orElseThrow(() -> new RecoveryPlanNotFoundException(recoveryPlanId.toString()));
   }

   @Transactional(readOnly = true)
   public QueryResult<RecoveryPlanInfo> queryRecoveryPlans(RecoveryPlanQuery query, String owner, boolean isAdmin) {
      Sort sort = sortSpec(query);
      // pagingUtil builds the page request from limit, offset and sort, then maps each entity on
      // the page with toRecoveryPlanInfo.
      return pagingUtil.process(
         recoveryPlanRepository.findAll(queryToSpecification(query, owner, isAdmin),
            pagingUtil.limitAndOffset(query.limit, query.offset, sort)),
         query.limit, query.offset, this::toRecoveryPlanInfo
      );
   }

   @Transactional
   public void deleteRecoveryPlan(UUID id) {
      // The repository's empty-result exception for an unknown id becomes the domain not-found
      // exception.
      try {
         recoveryPlanRepository.deleteById(id);
      } catch (EmptyResultDataAccessException e) {
         throw new RecoveryPlanNotFoundException(id.toString());
      }
   }

   @Transactional
   public RecoveryPlanInfo addRecoveryPlan(NewRecoveryPlanSettings newPlan, String owner) {
      PE planEntity = initPlanEntity(newPlan, owner);
      return toRecoveryPlanInfo(recoveryPlanRepository.save(planEntity));
   }

   @Transactional
   public RecoveryPlanInfo updateRecoveryPlan(UUID id, UpdateRecoveryPlanSettings updatedSettings) {
      // Looks the plan up by id alone, with no owner filter.
      PE planEntity = findById(id);
      planEntity.setDescription(updatedSettings.description);
      planEntity.setDisplayName(updatedSettings.displayName);
      return toRecoveryPlanInfo(recoveryPlanRepository.save(planEntity));
   }

   @Transactional
   public RecoveryPlanInfo chownRecoveryPlan(UUID id, String owner) {
      // No save here: the managed entity's new owner is written when the transaction commits.
      PE entity = findById(id);
      entity.setOwner(owner);
      return toRecoveryPlanInfo(entity);
   }

   @Transactional
   public RecoveryPlanInfo cloneRecoveryPlan(UUID recoveryPlanId, RecoveryPlanCloneSettings cloneSettings,
                           String owner, boolean isAdmin) {

      // The source plan must be visible to the caller under the owner rules before its steps are
      // read.
      PE entity = getRecoveryPlanEntity(recoveryPlanId, owner, isAdmin);
      Specification<SE> stepSpec = Specification.where(byRecoveryPlanId(recoveryPlanId));
      List<SE> steps = recoveryStepRepository.findAll(stepSpec);

      // A null keepReplications counts as true, so replications are kept unless the caller sets
      // false.
      boolean keepReplications = Optional.ofNullable(cloneSettings.keepReplications).orElse(true);

      List<SE> clonedSteps = steps.stream().map(s -> cloneStep(s, keepReplications)).collect(Collectors.toList());

      PE clone = clonePlan(entity, clonedSteps);
      // The clone takes the requested display name and belongs to the caller, not to the source
      // plan's owner.
      clone.setDisplayName(cloneSettings.displayName);
      clone.setOwner(owner);
      return toRecoveryPlanInfo(recoveryPlanRepository.save(clone));
   }

   /**
    * State is always set and lastOperation only when it is non-null. suspendRequested is cleared
    * every time, and lastError and promptStepId are overwritten even with null. So
    * updatePlanExecutionInfo(id, RUNNING) keeps the last operation but clears the error and the
    * prompt step.
    */
   @Transactional
   public RecoveryPlanInfo updatePlanExecutionInfo(UUID id, RecoveryPlanState state, RecoveryPlanOperation lastOperation,
                                                   ApiError lastError, UUID promptStepId) {
      PE plan = findById(id);
      RecoveryPlanExecutionInfoEntity executionInfo = plan.getExecutionInfo();
      executionInfo.setState(state);
      if (lastOperation != null) {
         executionInfo.setLastOperation(lastOperation);
      }
      executionInfo.setSuspendRequested(false);
      executionInfo.setLastError(serializeError(lastError));
      executionInfo.setPromptStepId(promptStepId);
      return toRecoveryPlanInfo(plan);
   }

   @Transactional
   public RecoveryPlanInfo updatePlanExecutionInfo(UUID id, RecoveryPlanState state) {
      return updatePlanExecutionInfo(id, state, null, null, null);
   }

   @Transactional
   public RecoveryPlanInfo updatePlanExecutionInfo(UUID id, RecoveryPlanState state, ApiError lastError) {
      return updatePlanExecutionInfo(id, state, null, lastError, null);
   }

   @Transactional
   public RecoveryPlanInfo updatePlanExecutionInfo(UUID id, RecoveryPlanState state, UUID promptStepId) {
      return updatePlanExecutionInfo(id, state, null, null, promptStepId);
   }

   @Transactional
   public RecoveryPlanInfo updatePlanExecutionInfo(UUID id, RecoveryPlanState state, RecoveryPlanOperation lastOperation) {
      return updatePlanExecutionInfo(id, state, lastOperation, null, null);
   }

   @Transactional(readOnly = true)
   public RecoveryPlanState getPlanState(UUID id) {
      return findById(id).getExecutionInfo().getState();
   }

   /**
    * The step must match both the plan id and the owner rules; otherwise the step-not-found
    * exception is thrown.
    */
   @Transactional(readOnly = true)
   public RecoveryStepInfo getRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, String owner, boolean isAdmin) {
      return toRecoveryStepInfo(
         recoveryStepRepository.findByIdAndPlanIdAndOwner(recoveryStepId, recoveryPlanId, owner, isAdmin).orElseThrow(
            () -> new RecoveryStepNotFoundException(recoveryStepId.toString(), recoveryPlanId.toString()) ),
         owner, isAdmin
      );
   }

   @Transactional
   public RecoveryStepInfo updateRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, RecoveryStepSettings settings,
                                              String owner, boolean isAdmin) {
      // The step is found by its id alone; recoveryPlanId only goes into the exception message.
      SE stepEntity = recoveryStepRepository.findById(recoveryStepId).orElseThrow(
         () -> new RecoveryStepNotFoundException(recoveryStepId.toString(), recoveryPlanId.toString()) );
      // The subclass merges the replication settings before name, delay and prompt are copied; a
      // null delay is stored as 0.
      mergeReplications(settings, stepEntity);
      stepEntity.setName(settings.name);
      stepEntity.setDelay(Objects.requireNonNullElse(settings.delay, 0L));
      stepEntity.setPrompt(settings.prompt);

      return toRecoveryStepInfo(stepEntity, owner, isAdmin);
   }

   @Transactional
   public RecoveryStepInfo moveRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, int newSeq, String owner, boolean isAdmin) {
      SE stepEntity = recoveryStepRepository.findById(recoveryStepId).orElseThrow(
         () -> new RecoveryStepNotFoundException(recoveryStepId.toString(), recoveryPlanId.toString()));
      // The other steps between the old and new positions shift one place to fill the gap. Moving
      // from 2 to 5 turns steps 3, 4, 5 into 2, 3, 4; moving from 5 to 2 turns steps 2, 3, 4 into
      // 3, 4, 5. newSeq is used as given.
      int oldSeq = stepEntity.getSequence();
      int beginSeq = Math.min(newSeq, oldSeq);
      int endSeq = Math.max(newSeq, oldSeq);

      // Same position: nothing changes.
      if (beginSeq == endSeq) {
         return toRecoveryStepInfo(stepEntity, owner, isAdmin);
      }

      stepEntity.setSequence(newSeq);

      Consumer<RecoveryStepEntityBase> shifter;
      if (oldSeq < newSeq) {
         shifter = rse -> rse.setSequence(rse.getSequence() - 1);
      } else {
         shifter = rse -> rse.setSequence(rse.getSequence() + 1);
      }

      // The moved step lies inside the inclusive range, so it is filtered out by id to keep it
      // from shifting away from newSeq.
      recoveryStepRepository.findAllByPlanIdAndSequenceRangeInclusive(recoveryPlanId, beginSeq, endSeq)
         .stream()
         .filter(rse -> !rse.getId().equals(recoveryStepId))
         .forEach(shifter);

      // hibernate will commit change when we leave the transaction
      return toRecoveryStepInfo(stepEntity, owner, isAdmin);
   }

   @Transactional
   public void deleteStep(UUID recoveryPlanId, UUID recoveryStepId) {
      try {
         // The sequence has to be read before the delete, since it is needed to close the gap. For
         // a plan with steps 1 to 5, deleting step 3 renumbers 4 and 5 to 3 and 4.
         int stepSequence = recoveryStepRepository.getStepSequence(recoveryStepId).orElseThrow(() -> new RecoveryStepNotFoundException(recoveryStepId.toString(), recoveryPlanId.toString()));
         recoveryStepRepository.deleteById(recoveryStepId);
         // Integer.MAX_VALUE works as an open upper bound covering all later steps.
         recoveryStepRepository.findAllByPlanIdAndSequenceRangeInclusive(recoveryPlanId, stepSequence + 1, Integer.MAX_VALUE)
            .forEach(rse -> rse.setSequence(rse.getSequence() - 1));
      } catch (EmptyResultDataAccessException e) {
         throw new RecoveryStepNotFoundException(recoveryStepId.toString(), recoveryPlanId.toString());
      }
   }

   @Transactional(readOnly = true)
   public int getMaxSequenceForPlan(UUID recoveryPlanId) {
      return recoveryStepRepository.getMaxSequence(recoveryPlanId);
   }

   @Transactional(readOnly = true)
   public Optional<RecoveryStepInfo> findNextStep(UUID recoveryPlanId, int currentStepIdx, String owner, boolean isAdmin) {
      // Finds the step with the lowest sequence strictly above currentStepIdx through a one-row
      // page sorted by STEPS_SORT. With steps 1, 3, 4 and current 2, it returns step 3, and it
      // returns empty after the last step. owner and isAdmin are used only for the conversion.
      Specification<SE> spec = byRecoveryPlanId(recoveryPlanId).and(bySequenceGt(currentStepIdx));
      QueryResult<RecoveryStepInfo> result = pagingUtil.process(
         recoveryStepRepository
            .findAll(spec, pagingUtil.limitAndOffset(Optional.of(1), Optional.of(0), STEPS_SORT)),
         Optional.of(1), Optional.of(0), s -> toRecoveryStepInfo(s, owner, isAdmin) );

      return result.items.stream().findFirst();
   }

   @Transactional(readOnly = true)
   public Optional<RecoveryStepInfo> findRunningStep(UUID recoveryPlanId, String owner, boolean isAdmin) {
      // Gives the first step of the plan that is in RUNNING state, or empty if none is.
      return recoveryStepRepository
         .findFirstByRecoveryPlanIdAndState(
            recoveryPlanId,
            RecoveryPlanState.RUNNING)
         .map(e -> toRecoveryStepInfo(e, owner, isAdmin));
   }

   @Transactional
   public void updateStepState(UUID stepId, RecoveryPlanState state) {
      // This overload also resets the recovered flag to false.
      updateStepState(stepId, state, false);
   }

   @Transactional
   public void updateStepState(UUID stepId, RecoveryPlanState state, boolean isRecovered) {
      // A step id that is not found is ignored without an error, and the change is written on
      // commit.
      Optional<SE> step = recoveryStepRepository.findById(stepId);
      step.ifPresent(s -> {
         s.setState(state);
         s.setRecovered(isRecovered);
      });
   }

   @Transactional
   public void setSuspendRequested(UUID recoveryPlanId, boolean suspendRequested) {
      // A direct repository update, without loading the plan entity.
      recoveryPlanRepository.setSuspendRequested(recoveryPlanId, suspendRequested);
   }

   @Transactional(readOnly = true)
   public boolean isSuspendRequested(UUID recoveryPlanId) {
      Optional<Boolean> suspendRequested = recoveryPlanRepository.isSuspendRequested(recoveryPlanId);

      // An empty result means the plan does not exist.
      return suspendRequested.orElseThrow(() -> new RecoveryPlanNotFoundException(recoveryPlanId.toString()));
   }

   @Transactional
   public void failRunningPlans(ApiError error) {
      // Every running step and every running plan is set to SUSPENDED, and the plans also get the
      // serialized error, which is null if serialization failed.
      recoveryStepRepository.updateStateForRunningSteps(RecoveryPlanState.SUSPENDED);
      recoveryPlanRepository.updateStateAndApiErrorForRunningPlans(RecoveryPlanState.SUSPENDED, serializeError(error));
   }

   @Transactional
   public RecoveryPlanInfo updateScheduledSyncTime(UUID recoveryPlanId, long scheduledSyncTime) {
      PE recoveryPlanEntity = findById(recoveryPlanId);
      // 0 means no scheduled sync and is stored as null; toRecoveryPlanInfo maps null back to 0.
      recoveryPlanEntity.setScheduledSyncTime(scheduledSyncTime == 0 ? null : new Date(scheduledSyncTime));
      return toRecoveryPlanInfo(recoveryPlanEntity);
   }

   @Transactional
   public void resetPromptStep(UUID recoveryPlanId) {
      PE plan = findById(recoveryPlanId);
      plan.getExecutionInfo().setPromptStepId(null);
   }

   /**
    * Id-only lookup with no owner check, used by the admin and internal paths in this class.
    */
   private PE findById(UUID recoveryPlanId) {
      return recoveryPlanRepository.findById(recoveryPlanId).orElseThrow(
         () -> new RecoveryPlanNotFoundException(recoveryPlanId.toString()) );
   }

   /**
    * Builds the API object, mapping a null scheduled sync time to 0 and turning the stored
    * lastError JSON back into an ApiError.
    */
   protected RecoveryPlanInfo toRecoveryPlanInfo(PE entity) {
      return new RecoveryPlanInfo(
         entity.getId(),
         entity.getOwner(),
         entity.getDisplayName(),
         entity.getDescription(),
         entity.isMigration(),
         entity.getScheduledSyncTime() == null ? 0 : entity.getScheduledSyncTime().getTime(),
         new RecoveryPlanInfo.ExecutionInfo(
            entity.getExecutionInfo().getState(),
            entity.getExecutionInfo().getLastOperation(),
            deserializeError(entity.getExecutionInfo().getLastError()),
            entity.getExecutionInfo().getPromptStepId(),
            entity.getExecutionInfo().isSuspendRequested()));
   }

   /**
    * Null passes through, and unreadable JSON is logged and gives null, so a bad stored error does
    * not stop the plan from being read.
    */
   protected ApiError deserializeError(String errorStr) {
      try {
         if (errorStr == null) {
            return null;
         }
         return mapper.readValue(errorStr, ApiError.class);
      } catch (Exception e) {
         log.error("Failed to deserialize error {}", errorStr);
         return null;
      }
   }

   /**
    * Null passes through, and a serialization failure is logged and stored as a null error.
    */
   protected String serializeError(ApiError error) {
      try {
         if (error == null) {
            return null;
         }
         return mapper.writeValueAsString(error);
      } catch (Exception e) {
         log.warn("Failed to serialize error {} when failing running tasks", error, e);
         return null;
      }
   }

   /**
    * Admins start from the always-true filter and may narrow it with query.owner. Non-admins are
    * always limited to their own owner, and query.owner is ignored for them. Name and description
    * filters are case-insensitive substring matches: "Web" matches "my-webapp".
    */
   protected Specification<PE> queryToSpecification(RecoveryPlanQuery query, String owner, boolean isAdmin) {
      Specification<PE> specs;
      if (isAdmin) {
         specs = Specification.where(SPEC_TRUE);
         // A blank or absent owner filter is skipped, so admins see all owners.
         if (ObjectUtil.isNotBlank(query.owner)) {
            specs = specs.and(byOwner(query.owner.get()));
         }

      } else {
         specs = Specification.where(byOwner(owner));
      }

      if (ObjectUtil.isNotBlank(query.displayName)) {
         specs = specs.and(byDisplayName(query.displayName.get()));
      }

      if (ObjectUtil.isNotBlank(query.description)) {
         specs = specs.and(byDescription(query.description.get()));
      }

      return specs;
   }

   /**
    * Admins see all steps; everyone else sees only steps whose parent plan they own.
    */
   protected Specification<SE> queryToSpecification(RecoveryStepQuery query, String owner, boolean isAdmin) {
      Specification<SE> specs;
      if (isAdmin) {
         specs = Specification.where(SPEC_TRUE_STEPS);

      } else {
         specs = Specification.where(byOwnerStep(owner));
      }
      return specs;
   }

   /**
    * Uses the query's sorting list when there is one, and otherwise sorts by display name
    * ascending.
    */
   protected Sort sortSpec(RecoveryPlanQuery query) {
      return query.sort
         .map(sortingInfos -> Sort.by(buildOrders(sortingInfos)))
         .orElse(DEFAULT_SORT);
   }

   /**
    * Any direction other than DESC, including null, becomes ascending.
    */
   protected List<Sort.Order> buildOrders(List<SortingInfo> sortingInfos) {
      return sortingInfos.stream()
         .map(sortingInfo -> new Sort.Order(
               (sortingInfo.direction == SortingInfo.Direction.DESC) ? Sort.Direction.DESC : Sort.Direction.ASC,
               sortingInfo.field))
         .collect(Collectors.toList());
   }

   protected Specification<PE> byDisplayName(String displayName) {
      // Both the column and the input are lowercased, and the input is wrapped in % so it can
      // match anywhere in the text.
      return (root, query, builder) -> builder.like(
         builder.lower(root.get("displayName")), "%" + displayName.toLowerCase() + "%");
   }

   protected Specification<PE> byDescription(String description) {
      return (root, query, builder) -> builder.like(
         builder.lower(root.get("description")), "%" + description.toLowerCase() + "%");
   }

   protected Specification<PE> byOwner(String owner) {
      // Exact owner match that ignores case on both sides.
      return (root, query, builder) -> builder.equal(
         builder.lower(root.get("owner")), owner.toLowerCase());
   }

   protected Specification<SE> byOwnerStep(String owner) {
      // Goes through the step's recoveryPlan association to reach the plan owner.
      return (root, query, builder) -> builder.equal(
         builder.lower(root.get("recoveryPlan").get("owner")), owner.toLowerCase());
   }

   protected Specification<SE> byRecoveryPlanId(UUID recoveryPlanId) {
      return (root, query, builder) -> builder.equal(root.get("recoveryPlan").get("id"), recoveryPlanId);
   }

   protected Specification<SE> bySequenceGt(int sequence) {
      // Strictly greater, so the step at the given sequence is left out.
      return (root, query, builder) -> builder.gt(root.get("sequence"), sequence);
   }

}
