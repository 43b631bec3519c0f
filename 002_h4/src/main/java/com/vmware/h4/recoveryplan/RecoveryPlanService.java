/*
 * Runs recovery plan and recovery step operations for the current caller, whose principal and
 * admin flag are passed to every repository read and used as the owner of new plans. Most mutating
 * operations take a lock keyed by the plan id string. Inside it they re-read the plan, check its
 * execution state with RecoveryPlanStateValidator, then write through the repository. Subclasses
 * supply test, failover, migrate and cleanup execution, replication validation and sync
 * scheduling. A plan suspended on a prompt step either continues its last execution or has it
 * completed and reported before a fresh one starts. On context refresh, interrupted executions are
 * closed and running plans are failed.
 */
package com.vmware.h4.recoveryplan;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.ResourceLockManager;
import com.vmware.h4.exceptions.common.DuplicateNameException;
import com.vmware.h4.exceptions.common.TaskAbortedException;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.task.rest.model.ApiTask;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Base service for recovery plan and recovery step operations.
 */
public abstract class RecoveryPlanService {
    private static final Logger log = LoggerFactory.getLogger(RecoveryPlanService.class);

    /**
     * Every plan and step read here passes currentOwner() and isAdmin() along with the ids.
     */
    @Autowired
    protected RecoveryPlanRepo<?, ?> repo;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected ApiErrorProvider errorProvider;

    /**
     * Execution records per plan, used to find the last execution id when resuming from a prompt
     * step or closing an execution.
     */
    @Autowired
    protected RecoveryPlanExecutionRepoBase<?, ?,?, ?> execRepo;

    /**
     * Builds and stores the report for an execution after execRepo has completed it.
     */
    @Autowired
    protected RecoveryPlanExecutionReportService<?> recoveryPlanExecutionService;

    /**
     * Lock names are plan id strings, so operations on different plans don't block each other.
     */
    @Autowired
    protected ResourceLockManager lockManager;

    /**
     * Defaults to 100 when the property is absent, and is available to subclasses.
     */
    @Value("${recovery.plan.step.replication.limit:100}")
    protected int stepReplicationLimit;

    /**
     * The validator has no fields, so this single instance is shared by all calls.
     */
    protected RecoveryPlanStateValidator planStateValidator = new RecoveryPlanStateValidator();

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        /*
          Complete all interrupted recovery plan executions, build their reports
          and fail the plans that are still marked as running.
         */
        execRepo.completeUnfinishedExecutions(Optional.empty());
        // Reports are generated after executions are completed, so they cover the executions just
        // closed.
        recoveryPlanExecutionService.generateAndSaveReportsBulk();
        // The aborted-task error is converted to the API error form and stored on each plan that
        // is still running.
        repo.failRunningPlans(errorProvider.convertException(new TaskAbortedException()));
    }

    /**
     * promptStepId is the step the plan is suspended on, or null for a fresh run, and
     * planExecutionId comes from getExecutionId.
     */
    protected abstract ApiTask<RecoveryPlanInfo> executeTestFailoverRecoveryPlan(
        UUID recoveryPlanId, UUID promptStepId, UUID planExecutionId, RecoveryPlanFailoverSettings settings);

    protected abstract ApiTask<RecoveryPlanInfo> executeTestCleanupRecoveryPlan(UUID recoveryPlanId);

    /**
     * promptStepId is null whenever the previous operation was not a failover, so the run starts
     * from the beginning.
     */
    protected abstract ApiTask<RecoveryPlanInfo> executeFailoverRecoveryPlan(
              UUID recoveryPlanId, UUID promptStepId, UUID planExecutionId, RecoveryPlanFailoverSettings settings);

    protected abstract ApiTask<RecoveryPlanInfo> executeMigrateRecoveryPlan(
              UUID recoveryPlanId, UUID promptStepId, UUID planExecutionId, RecoveryPlanFailoverSettings settings);

    /**
     * stepId is null when scheduleSync asks for the whole plan.
     */
    protected abstract void scheduleReplicationsSync(UUID recoveryPlanId, UUID stepId, long scheduledSyncTime);

    /**
     * stepId is null when a new step is being added.
     */
    protected abstract void validateReplications(RecoveryPlanInfo planInfo, UUID stepId, RecoveryStepSettings settings);

    protected abstract ApiTask<RecoveryPlanValidationResult> validateRecoveryPlan(
        UUID recoveryPlanId, RecoveryType recoveryType);

    /**
     * Not locked because the plan has no id yet. A clash on the display-name unique key becomes
     * DuplicateNameException. The exception object is built up front but is thrown only on that
     * clash.
     */
    public RecoveryPlanInfo createRecoveryPlan(NewRecoveryPlanSettings settings) {
        return handleConstraintViolation(() -> repo.addRecoveryPlan(settings, currentOwner()),
            "uk_recoveryplan_display_name",
            new DuplicateNameException(settings.displayName));
    }

    public QueryResult<RecoveryPlanInfo> queryRecoveryPlans(RecoveryPlanQuery query) {
        return repo.queryRecoveryPlans(query, currentOwner(), isAdmin());
    }

    public RecoveryPlanInfo getRecoveryPlan(UUID recoveryPlanId) {
        return repo.getRecoveryPlan(recoveryPlanId, currentOwner(), isAdmin());
    }

    /**
     * The plan is re-read inside the lock, so the state check sees its current execution state.
     */
    public RecoveryPlanInfo updateRecoveryPlan(UUID recoveryPlanId, UpdateRecoveryPlanSettings settings) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            planStateValidator.validateCanEdit(getRecoveryPlan(recoveryPlanId));
            return handleConstraintViolation(() -> repo.updateRecoveryPlan(recoveryPlanId, settings),
                "uk_recoveryplan_display_name",
                new DuplicateNameException(settings.displayName));
        });
    }

    public void deleteRecoveryPlan(UUID recoveryPlanId) {
        lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            planStateValidator.validateCanDelete(getRecoveryPlan(recoveryPlanId));
            repo.deleteRecoveryPlan(recoveryPlanId);
        });
    }

    /**
     * A null, empty or whitespace-only owner hands the plan to the caller. A display-name key
     * clash reports the plan's current name.
     */
    public RecoveryPlanInfo chownRecoveryPlan(UUID recoveryPlanId, ChownSettings settings) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            planStateValidator.validateCanChown(plan);
            String owner = StringUtils.isBlank(settings.owner) ? currentOwner() : settings.owner;
            return handleConstraintViolation(() -> repo.chownRecoveryPlan(recoveryPlanId, owner),
                "uk_recoveryplan_display_name",
                new DuplicateNameException(plan.displayName));
        });
    }

    /**
     * When no name is given, one is derived from the source plan. Example: cloning "DR1" with a
     * null or empty name gives "Copy of 'DR1'". A whitespace-only name is kept as given, because
     * isEmpty does not treat blanks as empty.
     */
    public RecoveryPlanInfo cloneRecoveryPlan(UUID recoveryPlanId, RecoveryPlanCloneSettings origSettings) {
        RecoveryPlanCloneSettings updatedSettings = null;
        if (StringUtils.isEmpty(origSettings.displayName)) {
            String origDisplayName = repo.getRecoveryPlan(recoveryPlanId, currentOwner(), isAdmin()).displayName;
            updatedSettings = new RecoveryPlanCloneSettings("Copy of '" + origDisplayName + "'",
                origSettings.keepReplications);
        }
        // Uses the derived settings when they were built, and the caller's settings otherwise.
        RecoveryPlanCloneSettings settings = Objects.requireNonNullElse(updatedSettings, origSettings);
        return handleConstraintViolation(
            () -> repo.cloneRecoveryPlan(recoveryPlanId, settings, currentOwner(), isAdmin()),
            "uk_recoveryplan_display_name",
            new DuplicateNameException(settings.displayName));
    }

    /**
     * A new step is validated with a null step id. It is given the plan's sync schedule only if
     * that time is still in the future, so a past or zero time is not rescheduled.
     */
    public RecoveryStepInfo addRecoveryStep(UUID recoveryPlanId, RecoveryStepSettings settings) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            planStateValidator.validateCanAddStep(plan);
            validateReplications(plan, null, settings);
            RecoveryStepInfo addedStep = addRecoveryStepImpl(recoveryPlanId, settings);
            if (plan.scheduledSyncTime > System.currentTimeMillis()) {
                scheduleReplicationsSync(recoveryPlanId, addedStep.id, plan.scheduledSyncTime);
            }
            return addedStep;
        });
    }

    /**
     * A clash on the per-plan step-name key becomes DuplicateNameException carrying the step name.
     */
    protected RecoveryStepInfo addRecoveryStepImpl(UUID recoveryPlanId, RecoveryStepSettings settings) {
        return handleConstraintViolation(() -> repo.addRecoveryStep(recoveryPlanId, settings, currentOwner(), isAdmin()),
            "uk_recoverystep_recovery_plan_id_name",
            new DuplicateNameException(settings.name));
    }

    public QueryResult<RecoveryStepInfo> queryRecoverySteps(UUID recoveryPlanId, RecoveryStepQuery query) {
        return repo.queryRecoverySteps(recoveryPlanId, query, currentOwner(), isAdmin());
    }

    public RecoveryStepInfo getRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId) {
        return repo.getRecoveryStep(recoveryPlanId, recoveryStepId, currentOwner(), isAdmin());
    }

    /**
     * Editing is refused for a completed step and for the step the plan is suspended on.
     */
    public RecoveryStepInfo updateRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId,
                                               RecoveryStepSettings settings) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            planStateValidator.validateCanEditStep(plan, getRecoveryStep(recoveryPlanId, recoveryStepId));
            validateReplications(plan, recoveryStepId, settings);
            RecoveryStepInfo updatedStep = updateRecoveryStepImpl(recoveryPlanId, recoveryStepId, settings);
            if (plan.scheduledSyncTime > System.currentTimeMillis()) {
                scheduleReplicationsSync(recoveryPlanId, recoveryStepId, plan.scheduledSyncTime);
            }
            return updatedStep;
        });
    }

    protected RecoveryStepInfo updateRecoveryStepImpl(UUID recoveryPlanId, UUID recoveryStepId,
                                         RecoveryStepSettings settings) {
        return handleConstraintViolation(
            () -> repo.updateRecoveryStep(recoveryPlanId, recoveryStepId, settings, currentOwner(), isAdmin()),
            "uk_recoverystep_recovery_plan_id_name",
            new DuplicateNameException(settings.name));
    }

    public RecoveryStepInfo moveRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId, int newSequence) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            planStateValidator.validateCanMoveStep(plan);
            // Valid positions are 1 through the current maximum. Example: with a maximum of 4,
            // positions 0 and 5 are rejected and 4 is accepted.
            if (newSequence < 1 || repo.getMaxSequenceForPlan(recoveryPlanId) < newSequence) {
                throw new BadUserInput("newSequence", "" + newSequence);
            }
            RecoveryStepInfo oldStep = repo.getRecoveryStep(recoveryPlanId, recoveryStepId, currentOwner(), isAdmin());
            // Moving a step to its own position returns it unchanged and skips the prompt reset
            // below.
            if(oldStep.sequence == newSequence) {
                return oldStep;
            }
            RecoveryStepInfo updatedStep =
              repo.moveRecoveryStep(recoveryPlanId, recoveryStepId, newSequence, currentOwner(), isAdmin());
            // Any reorder of a plan suspended on a prompt step discards that suspension. The
            // prompt is cleared, and the last execution is completed and reported so a later run
            // starts fresh.
            if (plan.executionInfo.promptStepId != null) {
                repo.resetPromptStep(plan.id);
                Optional<UUID> existingPlanExecutionId = execRepo.findLastExecutionId(recoveryPlanId);
                if (existingPlanExecutionId.isPresent()) {
                    execRepo.completeUnfinishedExecutions(existingPlanExecutionId);
                    recoveryPlanExecutionService.buildAndStoreReport(existingPlanExecutionId.get());
                } else {
                    log.warn("Missing execution for recovery plan {} suspended on prompt in step {}",
                      recoveryPlanId, plan.executionInfo.promptStepId);
                }
            }
            return updatedStep;
        });
    }

    /**
     * The plan snapshot read before the delete still holds the prompt step id used by the check
     * below.
     */
    public void deleteRecoveryStep(UUID recoveryPlanId, UUID recoveryStepId) {
        lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            planStateValidator.validateCanDeleteStep(plan);
            repo.deleteStep(recoveryPlanId, recoveryStepId);
            // Only deleting the step the plan is suspended on ends the suspended execution.
            // Deleting other steps leaves it resumable.
            if (recoveryStepId.equals(plan.executionInfo.promptStepId)) {
                repo.resetPromptStep(plan.id);
                Optional<UUID> existingPlanExecutionId = execRepo.findLastExecutionId(recoveryPlanId);
                if (existingPlanExecutionId.isPresent()) {
                    execRepo.completeUnfinishedExecutions(existingPlanExecutionId);
                    recoveryPlanExecutionService.buildAndStoreReport(existingPlanExecutionId.get());
                } else {
                    log.warn("Missing execution for recovery plan {} suspended on prompt in step {}",
                    recoveryPlanId, plan.executionInfo.promptStepId);
                }
            }
        });
    }

    /**
     * If the plan is suspended on a prompt step, the test continues that step's last execution.
     * Otherwise it gets a new random id. Marking the plan RUNNING before execution makes
     * planNotRunning reject overlapping calls.
     */
    public ApiTask<RecoveryPlanInfo> testRecoveryPlan(
        UUID recoveryPlanId,RecoveryPlanFailoverSettings testSettings) {
        return  lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            preTestFailoverValidations(plan);
            UUID planExecutionId = getExecutionId(recoveryPlanId, plan.executionInfo.promptStepId);
            repo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.RUNNING, RecoveryPlanOperation.TEST);
            return executeTestFailoverRecoveryPlan(
                recoveryPlanId, plan.executionInfo.promptStepId, planExecutionId, testSettings);
        });
    }

    /**
     * Example: a plan suspended on a prompt during a TEST has that execution closed and reported,
     * then fails over from the start with a new id. A plan suspended during a FAILOVER resumes
     * from its prompt step with the last execution id.
     */
    public ApiTask<RecoveryPlanInfo> failoverRecoveryPlan(
        UUID recoveryPlanId, RecoveryPlanFailoverSettings failoverSettings) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            preFailoverValidations(plan);
            boolean isLastOperationDifferent = plan.executionInfo.lastOperation != RecoveryPlanOperation.FAILOVER;
            boolean isTherePromptStep = plan.executionInfo.promptStepId != null;
            if (isTherePromptStep && (isLastOperationDifferent)) {
                UUID existingPlanExecutionId = getExecutionId(recoveryPlanId, plan.executionInfo.promptStepId);
                execRepo.completeUnfinishedExecutions(Optional.of(existingPlanExecutionId));
                recoveryPlanExecutionService.buildAndStoreReport(existingPlanExecutionId);
            }
            // Resume only when the suspended run was itself a failover.
            UUID promptStep = isLastOperationDifferent ? null : plan.executionInfo.promptStepId;
            UUID currentExecutionId =
                getExecutionId(recoveryPlanId, promptStep);
            repo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.RUNNING, RecoveryPlanOperation.FAILOVER);
            return executeFailoverRecoveryPlan(recoveryPlanId, promptStep, currentExecutionId, failoverSettings);
        });
    }

    /**
     * Any suspended prompt execution is completed and reported first. Cleanup then runs without an
     * execution id or prompt step.
     */
    public ApiTask<RecoveryPlanInfo> testCleanupRecoveryPlan(UUID recoveryPlanId) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            preCleanupTestFailoverValidations(plan);
            if (plan.executionInfo.promptStepId != null) {
                UUID planExecutionId = getExecutionId(recoveryPlanId, plan.executionInfo.promptStepId);
                execRepo.completeUnfinishedExecutions(Optional.of(planExecutionId));
                recoveryPlanExecutionService.buildAndStoreReport(planExecutionId);
            }
            repo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.RUNNING, RecoveryPlanOperation.CLEANUP);
            return executeTestCleanupRecoveryPlan(recoveryPlanId);
        });
    }

    /**
     * Same resume-or-restart logic as failover, keyed on MIGRATE as the last operation.
     */
    public ApiTask<RecoveryPlanInfo> migrateRecoveryPlan(
              UUID recoveryPlanId, RecoveryPlanFailoverSettings migrateSettings) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            RecoveryPlanInfo plan = getRecoveryPlan(recoveryPlanId);
            preMigrateValidations(plan);
            boolean isLastOperationDifferent = plan.executionInfo.lastOperation != RecoveryPlanOperation.MIGRATE;
            boolean isTherePromptStep = plan.executionInfo.promptStepId != null;
            if (isTherePromptStep && (isLastOperationDifferent)) {
                UUID existingPlanExecutionId = getExecutionId(recoveryPlanId, plan.executionInfo.promptStepId);
                execRepo.completeUnfinishedExecutions(Optional.of(existingPlanExecutionId));
                recoveryPlanExecutionService.buildAndStoreReport(existingPlanExecutionId);
            }
            UUID promptStep = isLastOperationDifferent ? null : plan.executionInfo.promptStepId;
            UUID currentExecutionId = getExecutionId(recoveryPlanId, promptStep);
            repo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.RUNNING, RecoveryPlanOperation.MIGRATE);
            return executeMigrateRecoveryPlan(recoveryPlanId, promptStep, currentExecutionId, migrateSettings);
        });
    }

    /**
     * These hooks let subclasses add checks before an operation starts.
     */
    protected void preTestFailoverValidations(RecoveryPlanInfo plan) {
        planStateValidator.validateCanTest(plan);
    }

    protected void preCleanupTestFailoverValidations(RecoveryPlanInfo plan) {
        planStateValidator.validateCanCleanup(plan);
    }

    protected void preFailoverValidations(RecoveryPlanInfo plan) {
        planStateValidator.validateCanFailover(plan);
    }

    /**
     * Migration is held to the same state rules as failover.
     */
    protected void preMigrateValidations(RecoveryPlanInfo plan) {
        planStateValidator.validateCanFailover(plan);
    }

    /**
     * Allowed only while the plan is RUNNING, and only records the request on the plan.
     */
    public void suspendPlanExecution(UUID recoveryPlanId) {
        lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            planStateValidator.validateCanSuspend(getRecoveryPlan(recoveryPlanId));
            repo.setSuspendRequested(recoveryPlanId, true);
        });
    }

    /**
     * The sync is scheduled before the time is stored, so if scheduling throws the stored time is
     * unchanged. Passing a null step covers the whole plan.
     */
    public RecoveryPlanInfo scheduleSync(UUID recoveryPlanId, long scheduledSyncTime) {
        return lockManager.tryWithLock(recoveryPlanId.toString(), () -> {
            planStateValidator.validateCanEdit(getRecoveryPlan(recoveryPlanId));
            scheduleReplicationsSync(recoveryPlanId, null, scheduledSyncTime);
            return repo.updateScheduledSyncTime(recoveryPlanId, scheduledSyncTime);
        });
    }

    /**
     * Only the direct cause is examined. A ConstraintViolationException naming the given
     * constraint is replaced by the supplied exception. Other constraints, other causes, and
     * exceptions other than DataIntegrityViolationException pass through unchanged. Any constraint
     * violation is logged at warn level.
     */
    protected <T> T handleConstraintViolation(Supplier<T> dbCall, String constraintName,
                                              GenericServerException exception) {
        try {
            return dbCall.get();
        } catch (DataIntegrityViolationException e) {
            if (e.getCause() instanceof ConstraintViolationException) {
                log.warn("Could not persist data", e);
                if (constraintName.equals(((ConstraintViolationException) e.getCause()).getConstraintName())) {
                    throw exception;
                }
            }
            throw e;
        }
    }

    protected UUID getExecutionId(UUID recoveryPlanId, UUID stepOnPrompt) {
        /* With a step on prompt the latest execution is continued,
         * otherwise a new execution is started.
         */
        return  stepOnPrompt != null ? execRepo.getLastExecutionId(recoveryPlanId) : UUID.randomUUID();
    }

    /**
     * The security principal acts as the owner name in every repository call here.
     */
    protected String currentOwner() {
        return securityHolder.getPrincipal();
    }

    protected boolean isAdmin() {
        return securityHolder.isAdmin();
    }

}
