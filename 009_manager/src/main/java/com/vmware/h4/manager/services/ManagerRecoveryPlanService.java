/*
 * Wraps the base recovery plan service so that each plan and step mutation it overrides posts a
 * management event on success and on failure, validates the replications requested for a step, and
 * turns plan executions into jobs. The update, delete, move, chown, clone, schedule and suspend
 * overrides read the current plan or step before their try block. A failure event can then carry
 * the state from before the change, but a failed lookup throws before any event is posted. Every
 * catch posts its event and rethrows the original exception unchanged. validateReplications runs
 * its checks in a fixed order: resource type, then ownership, migration kind, count cap and
 * cross-step duplication. The execute and validate methods only delegate to JobFactory and return
 * its ApiTask.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.exceptions.common.RecoveryPlanReplicationDuplicationException;
import com.vmware.h4.exceptions.common.TooManyReplicationsException;
import com.vmware.h4.manager.api.exceptions.IllegalReplicationTypeException;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.repo.ManagerRecoveryPlanRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.recoveryplan.RecoveryPlanService;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.model.ApiTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @see RecoveryPlanService
 */
@Service
public class ManagerRecoveryPlanService extends RecoveryPlanService {
   private static final Logger log = LoggerFactory.getLogger(ManagerRecoveryPlanService.class);

   /**
    * Field-injected collaborators. repo answers plan-level replication queries, replicationRepo
    * resolves requested ids, replicationService does bulk sync-time updates, jobFactory builds
    * execution jobs and eventsService posts the audit events.
    */
   @Autowired
   protected ManagerRecoveryPlanRepo repo;
   @Autowired
   protected ReplicationRepo replicationRepo;
   @Autowired
   protected ReplicationService replicationService;
   @Autowired
   protected JobFactory jobFactory;
   @Autowired
   protected ManagementEventsService eventsService;

   /**
    * @see RecoveryPlanService#addRecoveryStepImpl(UUID, RecoveryStepSettings)
    */
   @Override
   protected RecoveryStepInfo addRecoveryStepImpl(UUID recoveryPlanId, RecoveryStepSettings settings) {
      // There is no prior step to snapshot here, so the failure event carries a null step plus the
      // exception. The event builder is wrapped in a lambda, so it is built inside postEvent and
      // not at this point.
      try {
         RecoveryStepInfo result = super.addRecoveryStepImpl(recoveryPlanId, settings);
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.addRecoveryStep, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.addRecoveryStep, null, e));
         // Rethrowing the caught Exception compiles without a throws clause because the try body
         // throws no checked exceptions and e is effectively final.
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#updateRecoveryStepImpl(UUID, UUID, RecoveryStepSettings)
    */
   @Override
   protected RecoveryStepInfo updateRecoveryStepImpl(UUID recoveryPlanId, UUID recoveryStepId, RecoveryStepSettings settings) {
      // The snapshot is taken before the try so that a failed update reports the step as it was,
      // while a successful update reports the returned result.
      RecoveryStepInfo updatedStep = super.getRecoveryStep(recoveryPlanId, recoveryStepId);
      try {
         RecoveryStepInfo result = super.updateRecoveryStepImpl(recoveryPlanId, recoveryStepId, settings);
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.updateRecoveryStep, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.updateRecoveryStep, updatedStep, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#deleteRecoveryStep(UUID, UUID)
    */
   @Override
   public void deleteRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId) {
      // After a deletion there is no result, so both the success and failure events carry this
      // pre-delete snapshot.
      RecoveryStepInfo recoveryStepInfo = super.getRecoveryStep(recoveryPlanId, recoveryStepId);
      try {
         super.deleteRecoveryStep(recoveryPlanId, recoveryStepId);
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.deleteRecoveryStep, recoveryStepInfo, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.deleteRecoveryStep, recoveryStepInfo, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#moveRecoveryStep(UUID, UUID, int)
    */
   @Override
   public RecoveryStepInfo moveRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, int newSequence) {
      // On failure the event carries the step at its old position; on success it carries the moved
      // step returned by the base class.
      RecoveryStepInfo recoveryStepInfo = super.getRecoveryStep(recoveryPlanId, recoveryStepId);
      try {
         RecoveryStepInfo result = super.moveRecoveryStep(recoveryPlanId, recoveryStepId, newSequence);
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.moveRecoveryStep, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryStepEvent(EventType.moveRecoveryStep, recoveryStepInfo, e));
         throw e;
      }
   }

   /**
    * Validate the replications requested in a recovery step: resource type, ownership, migration kind,
    * count limit and duplication across the plan's other steps.
    */
   protected void validateReplications(RecoveryPlanInfo recoveryPlanInfo, UUID recoveryStepId, RecoveryStepSettings stepSettings) {
      // A null or empty replication list skips every check below, including the cap and the
      // duplication checks.
      if (CollectionUtil.isNullOrEmpty(stepSettings.replications)) {
         return;
      }

      // The set collapses repeated ids within one step. For example, entries with ids a, a and b
      // give two ids, so the cap and the lookups count distinct ids.
      Set<String> replications = new HashSet<>();
      stepSettings.replications.forEach(r -> {
         // Only the resource type "VM" is accepted, in any letter case. The first other type
         // aborts validation with BadUserInput, and the ids gathered so far are discarded.
         if ("VM".equalsIgnoreCase(r.resourceType)) {
            replications.add(r.replicationId);
         } else {
            log.error("Invalid resource type '{}' for replication id {}", r.resourceType, r.replicationId);
            throw new BadUserInput("resourceType", r.resourceType);
         }
      });

      // The map is keyed by the requested ids that the repo finds for the current owner and admin
      // flag. Each value is the flag that validateIsMigrationCompliance compares with the plan's
      // isMigration setting.
      Map<String, Boolean> resolvedReplications = replications.isEmpty() ? Map.of() :
            replicationRepo.findByOwnerAndReplicationIds(currentOwner(), isAdmin(), replications);
      // Ownership is checked first, so a missing id is reported as not found before any type
      // mismatch or cap error.
      validateReplicationOwnership(replications, resolvedReplications.keySet());
      validateIsMigrationCompliance(recoveryPlanInfo.isMigration, resolvedReplications);
      validateReplicationCap(replications);
      validateDuplicateCrossStepReplications(recoveryPlanInfo.id, recoveryStepId, replications);
   }

   /**
    * Cross-check that requested replications are found.
    *
    * @param requestedReplications replication ids requested in a recovery step
    * @param resolvedReplications replications found
    */
   protected void validateReplicationOwnership(Set<String> requestedReplications, Set<String> resolvedReplications) {
      // Only sizes are compared, so a missing id is detected when the repo resolves fewer ids than
      // were requested. For example, requested {a, b, c} and resolved {a, c} gives 2 < 3 and
      // throws for b. When several ids are missing, which one is reported depends on set iteration
      // order.
      if (resolvedReplications.size() < requestedReplications.size()) {
         throw new ReplicationNotFoundException(requestedReplications.stream().filter(r -> !resolvedReplications.contains(r)).findFirst().get());
      }
   }

   /**
    * If recovery plan is migration kind, validate all replications are also migration ones, and vice-versa.
    *
    * @param isMigration whether the plan is migration kind
    * @param resolvedReplications the replications found for the plan
    */
   protected void validateIsMigrationCompliance(boolean isMigration, Map<String, Boolean> resolvedReplications) {
      // Finds any resolved replication whose flag differs from the plan's. For example, a
      // migration plan (true) with {a=true, b=false} throws for b. findAny may pick any mismatch
      // when there are several.
      Optional<String> rep = resolvedReplications.entrySet()
            .stream()
            .filter(e -> isMigration != e.getValue())
            .map(e -> e.getKey())
            .findAny();
      if (rep.isPresent()) {
         throw new IllegalReplicationTypeException(rep.get());
      }
   }

   /**
    * Cross-check whether the step's replications pass a limit set by configuration.
    *
    * @param requestedReplications requested in step
    */
   protected void validateReplicationCap(Set<String> requestedReplications) {
      // stepReplicationLimit is inherited from the base class. A count equal to the limit passes;
      // with a limit of 2, three distinct ids throw.
      if (requestedReplications.size() > stepReplicationLimit) {
         throw new TooManyReplicationsException(stepReplicationLimit);
      }
   }

   /**
    * Validate there are no duplications of the step's replications in the same plan, but other steps.
    *
    * @param recoveryPlanId plan that we verify replication duplications for
    * @param recoveryStepId step that we verify replication duplications for
    * @param requestedReplications requested in step
    */
   protected void validateDuplicateCrossStepReplications(UUID recoveryPlanId, UUID recoveryStepId, Set<String> requestedReplications) {
      // The step being edited is excluded, so resubmitting a step's own replications does not
      // count as a duplicate. Only ids held by the plan's other steps conflict.
      Set<String> planReplications = repo.getPlanReplicationsExcludingStep(recoveryPlanId, recoveryStepId, currentOwner(), isAdmin());
      // The first requested id also found in another step is reported along with the plan id.
      Optional<String> duplicatedReplication = requestedReplications.stream().filter(planReplications::contains).findFirst();
      if (duplicatedReplication.isPresent()) {
         throw new RecoveryPlanReplicationDuplicationException(duplicatedReplication.get(), recoveryPlanId.toString());
      }
   }

   /**
    * @see RecoveryPlanService#createRecoveryPlan(NewRecoveryPlanSettings)
    */
   @Override
   public RecoveryPlanInfo createRecoveryPlan(NewRecoveryPlanSettings settings) {
      // The plan does not exist yet, so the failure event carries a null plan.
      try {
         RecoveryPlanInfo result = super.createRecoveryPlan(settings);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.createRecoveryPlan, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.createRecoveryPlan, null, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#updateRecoveryPlan(UUID, UpdateRecoveryPlanSettings)
    */
   @Override
   public RecoveryPlanInfo updateRecoveryPlan(UUID recoveryPlanId, UpdateRecoveryPlanSettings settings) {
      // As with steps, the failure event carries the plan before the update and the success event
      // carries the updated plan.
      RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
      try {
         RecoveryPlanInfo result = super.updateRecoveryPlan(recoveryPlanId, settings);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.updateRecoveryPlan, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.updateRecoveryPlan, recoveryPlanInfo, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#deleteRecoveryPlan(UUID)
    */
   @Override
   public void deleteRecoveryPlan(UUID recoveryPlanId) {
      // Both the success and failure events carry the plan as read before deletion, since none
      // remains afterwards.
      RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
      try {
         super.deleteRecoveryPlan(recoveryPlanId);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.deleteRecoveryPlan, recoveryPlanInfo, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.deleteRecoveryPlan, recoveryPlanInfo, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#chownRecoveryPlan(UUID, ChownSettings)
    */
   @Override
   public RecoveryPlanInfo chownRecoveryPlan(UUID recoveryPlanId, ChownSettings settings) {
      RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
      try {
         RecoveryPlanInfo result = super.chownRecoveryPlan(recoveryPlanId, settings);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.chownRecoveryPlan, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.chownRecoveryPlan, recoveryPlanInfo, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#cloneRecoveryPlan(UUID, RecoveryPlanCloneSettings)
    */
   @Override
   public RecoveryPlanInfo cloneRecoveryPlan(UUID recoveryPlanId, RecoveryPlanCloneSettings origSettings) {
      // The failure event carries the source plan; the success event carries the new clone
      // returned by the base class.
      RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
      try {
         RecoveryPlanInfo result = super.cloneRecoveryPlan(recoveryPlanId, origSettings);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.cloneRecoveryPlan, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.cloneRecoveryPlan, recoveryPlanInfo, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#scheduleSync(UUID, long)
    */
   @Override
   public RecoveryPlanInfo scheduleSync(UUID recoveryPlanId, long scheduledSyncTime) {
      // Posted with the scheduleRecoveryPlan event type, carrying the updated plan on success or
      // the prior plan on failure.
      RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
      try {
         RecoveryPlanInfo result = super.scheduleSync(recoveryPlanId, scheduledSyncTime);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.scheduleRecoveryPlan, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.scheduleRecoveryPlan, recoveryPlanInfo, e));
         throw e;
      }
   }

   /**
    * @see RecoveryPlanService#suspendPlanExecution(UUID)
    */
   @Override
   public void suspendPlanExecution(UUID recoveryPlanId) {
      // Suspension returns nothing, so both events carry the plan as read before the call.
      RecoveryPlanInfo recoveryPlanInfo = super.getRecoveryPlan(recoveryPlanId);
      try {
         super.suspendPlanExecution(recoveryPlanId);
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.suspendRecoveryPlan, recoveryPlanInfo, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildRecoveryPlanEvent(EventType.suspendRecoveryPlan, recoveryPlanInfo, e));
         throw e;
      }
   }

   /**
    * Schedule a sync of all replications for the specified recovery plan.
    *
    * @param recoveryPlanId UUID of the recovery plan
    */
   protected void scheduleReplicationsSync(UUID recoveryPlanId, UUID recoveryStepId, long scheduledSyncTime) {
      // The ids are fetched for the plan and step and then updated in one bulk call. That call
      // passes securityHolder.isReadWriteAdmin(), while the validation queries above pass
      // isAdmin().
      Set<String> replicationIds = repo.getPlanReplicationIds(recoveryPlanId, recoveryStepId);
      replicationService.bulkUpdateSyncTime(replicationIds, currentOwner(), securityHolder.isReadWriteAdmin(), scheduledSyncTime);
   }

   /**
    * Execute test-failover for specified recovery plan.
    *
    * @param recoveryPlanId   UUID of the recovery plan that we test-failover
    * @param executionId      UUID of the execution
    * @param testSettings     settings for the test failover
    *
    * @return ApiTask
    */
   protected ApiTask<RecoveryPlanInfo> executeTestFailoverRecoveryPlan(UUID recoveryPlanId, UUID stepOnPrompt,
         UUID executionId, RecoveryPlanFailoverSettings testSettings) {
      // The returned task tracks the job; stepOnPrompt and executionId are passed through to the
      // job unchanged.
      return jobFactory.testRecoveryPlanJob(recoveryPlanId, stepOnPrompt, executionId, testSettings);
   }

   /**
    * Execute test-cleanup for specified recovery plan.
    *
    * @param recoveryPlanId   UUID of the recovery plan that we test-cleanup
    *
    * @return ApiTask
    */
   protected ApiTask<RecoveryPlanInfo> executeTestCleanupRecoveryPlan(UUID recoveryPlanId) {
      return jobFactory.testCleanupRecoveryPlanJob(recoveryPlanId);
   }

   /** Execute failover for specified recovery plan. */
   protected ApiTask<RecoveryPlanInfo> executeFailoverRecoveryPlan(UUID recoveryPlanId, UUID stepOnPrompt,
         UUID executionId, RecoveryPlanFailoverSettings failoverSettings) {
      return jobFactory.failoverRecoveryPlanJob(recoveryPlanId, stepOnPrompt, executionId, failoverSettings);
   }

   /** Execute migration for specified recovery plan. */
   protected ApiTask<RecoveryPlanInfo> executeMigrateRecoveryPlan(UUID recoveryPlanId, UUID stepOnPrompt,
         UUID executionId, RecoveryPlanFailoverSettings migrateSettings) {
      return jobFactory.migrateRecoveryPlanJob(recoveryPlanId, stepOnPrompt, executionId, migrateSettings);
   }

   /** Start a validation job of the specified recovery plan for the given recovery type. */
   protected ApiTask<RecoveryPlanValidationResult> validateRecoveryPlan(UUID recoveryPlanId, RecoveryType recoveryType) {
      // Validation runs as a job too, so the result comes back as an ApiTask carrying a
      // RecoveryPlanValidationResult, not directly.
      return jobFactory.recoveryPlanValidationJob(recoveryPlanId, recoveryType);
   }

}
