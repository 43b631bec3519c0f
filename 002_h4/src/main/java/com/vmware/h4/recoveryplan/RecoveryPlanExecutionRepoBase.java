/*
 * Records each run of a recovery plan as persisted entities: a plan execution, its numbered step
 * executions, and one recovery record per replication under a step. Callers pair the calls:
 * beginExecution, beginStep and beginRecovery each create an entity through a factory the subclass
 * supplies. endRecovery, endStep and endExecution each load that entity by id and set its end
 * time, result and JSON error; the surrounding transaction writes these changes with no explicit
 * save. completeUnfinishedExecutions marks records left without an end time as FAILED with a
 * task-aborted error. Errors and warnings are stored as JSON strings produced by the shared
 * mapper.
 */
package com.vmware.h4.recoveryplan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.exceptions.common.RecoveryStepExecutionNotFoundException;
import com.vmware.h4.exceptions.common.TaskAbortedException;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionRepository;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionStepEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionStepRepository;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanReplicationRecoveryEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanReplicationRecoveryRepository;
import com.vmware.task.rest.model.ResultWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * R is the subclass's replication type, and PEE, SEE and REE are its execution, step and recovery
 * entity types; subclasses supply the abstract factories and lookups.
 */
@Slf4j
public abstract class RecoveryPlanExecutionRepoBase<R, PEE extends RecoveryPlanExecutionEntityBase,
        SEE extends RecoveryPlanExecutionStepEntityBase, REE extends RecoveryPlanReplicationRecoveryEntityBase> {

    public static final String PLAN_TYPE_RECOVERY = "RECOVERY";
    public static final String PLAN_TYPE_MIGRATION = "MIGRATION";

    /**
     * A single shared mapper that turns ApiError values and warning lists into the JSON strings
     * stored on the entities.
     */
    protected static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    protected RecoveryPlanExecutionRepository<PEE> executionRepo;

    @Autowired
    protected RecoveryPlanExecutionStepRepository<SEE> executionStepRepo;

    @Autowired
    protected RecoveryPlanReplicationRecoveryRepository<REE> replicationRecoveryRepo;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    @Autowired
    protected PagingUtil pagingUtil;

    /**
     * Gives the replication's current recovery state name; endRecovery and
     * failUnfinishedRecoveries store it after passing it through transformRecoveryState.
     */
    protected abstract String getReplicationRecoveryState(String replicationId);

    protected abstract PEE createPlanExecutionEntity(UUID executionId,
                                                     RecoveryPlanOperation operation, RecoveryPlanInfo planInfo);

    protected abstract SEE createStepExecutionEntity(UUID executionId, UUID stepExecId, int stepNumber,
                                                     RecoveryStepInfo step, PEE planExecution);

    protected abstract String getReplicationId(R replication);

    protected abstract REE createReplicationRecoveryExecutionEntity(UUID recoveryId,
                                                                    R replication, SEE stepExecution);

    /**
     * Used by completeUnfinishedExecutions only when no prompt execution id is given; the ids it
     * returns decide which steps and executions are failed.
     */
    protected abstract List<UUID> findUnfinishedExecutionIdsWithoutPromptStep();

    @Transactional
    public void beginExecution(UUID executionId, RecoveryPlanOperation operation, RecoveryPlanInfo planInfo) {
        log.info("Begin execution {} of {} operation for recovery plan {}", executionId, operation, planInfo.id);
        PEE planExecution = createPlanExecutionEntity(executionId, operation, planInfo);
        executionRepo.save(planExecution);
    }

    @Transactional
    public void endExecution(UUID executionId, String result, Exception error) {
        log.info("End execution {} with result {}", executionId, result);

        // A null error stores a null error column; otherwise the exception is converted to an
        // ApiError before it is serialized.
        String errorStr = error == null ? null : serializeError(
                apiErrorProvider.convertException(error));

        // Throws NotFoundException for an unknown id; the setters below take effect because the
        // loaded entity is managed by the transaction.
        PEE execution = executionRepo.findById(executionId).orElseThrow(NotFoundException::new);
        execution.setExecEnd(new Date());
        execution.setResult(result);
        execution.setError(errorStr);
    }

    @Transactional
    public UUID beginStep(UUID executionId, RecoveryStepInfo step) {
        // The id is generated here and returned, so the caller must keep it for endStep,
        // beginRecovery and promptOnStep.
        UUID stepExecId = UUID.randomUUID();
        log.debug("Begin step execution {} for step {} part of plan execution {}",
                stepExecId, step.id, executionId);

        // Step number is the count of steps already recorded for this execution plus one, so the
        // first call gives 1 and the third gives 3.
        return executionStepRepo
                .save(createStepExecutionEntity(
                        executionId,
                        stepExecId,
                        executionStepRepo.countByPlanExecId(executionId) + 1,
                        step,
                        executionRepo.getById(executionId)
                )).getId();
    }

    @Transactional
    public void endStep(UUID stepExecId, boolean isSkipped, String result) {
        log.debug("End step execution with id {} with result {}", stepExecId, result);
        SEE stepEntity = executionStepRepo.findById(stepExecId).orElseThrow(NotFoundException::new);
        stepEntity.setExecEnd(new Date());
        stepEntity.setSkipped(isSkipped);
        stepEntity.setResult(result);
    }

    @Transactional
    public void beginRecovery(UUID recoveryId, UUID stepExecId, R replication) {
        log.debug("Begin execution for recovery {} as part of executed step {} for replication {}",
                recoveryId, stepExecId, getReplicationId(replication));

        // The recovery entity is linked to its step execution entity, which is fetched with
        // getById by the step id.
        replicationRecoveryRepo.save(
                createReplicationRecoveryExecutionEntity(
                        recoveryId,
                        replication,
                        executionStepRepo.getById(stepExecId)
                ));
    }

    @Transactional
    public void endRecovery(UUID recoveryId, String result, List<TaskWarning> warnings,
                            Exception error, R replication) {
        // The state is read at the end, so it reflects the replication after recovery; IN_PROGRESS
        // is stored as NOT_STARTED.
        String recoveryState = getReplicationRecoveryState(getReplicationId(replication));
        log.debug("End execution for recovery {} with result {} and recoveryState {}",
                recoveryId, result, recoveryState);

        // Each TaskWarning becomes a ResultWarning whose cause is converted only when present;
        // warnings must not be null because it is streamed.
        List<ResultWarning> resultWarnings = warnings.stream().map(
                w -> new ResultWarning(
                        apiErrorProvider.convertException(w.error),
                        w.cause != null ? apiErrorProvider.convertException(w.cause) : null))
                .collect(Collectors.toList());

        String errorStr = error == null ? null : serializeError(
                apiErrorProvider.convertException(error));

        REE recoveryEntity =
                replicationRecoveryRepo.findById(recoveryId).orElseThrow(NotFoundException::new);
        recoveryEntity.setExecEnd(new Date());
        recoveryEntity.setResult(result);
        // An empty warning list is stored as null rather than as an empty JSON array.
        recoveryEntity.setWarnings(serializeWarnings(resultWarnings));
        recoveryEntity.setError(errorStr);
        recoveryEntity.setRecoveryState(transformRecoveryState(recoveryState));
    }

    /**
     * Picks the execution with the latest execStart for the plan; it is empty when the plan has no
     * recorded execution.
     */
    @Transactional(readOnly = true)
    public Optional<UUID> findLastExecutionId(final UUID recoveryPlanId) {
        return executionRepo
                .findFirstByPlanIdOrderByExecStartDesc(recoveryPlanId)
                .map(e -> e.getId());
    }

    @Transactional(readOnly = true)
    public UUID getLastExecutionId(UUID recoveryPlanId) {
        return findLastExecutionId(recoveryPlanId).orElseThrow(NotFoundException::new);
    }

    @Transactional(readOnly = true)
    public Optional<UUID> findStepExecutionIdByStepId(UUID executionId, UUID stepId) {
        return executionStepRepo
                .findByPlanExecIdAndStepId(executionId, stepId)
                .map(e -> e.getId());
    }

    /**
     * Unlike the find variant, a missing step throws an exception naming both the execution id and
     * the step id.
     */
    @Transactional(readOnly = true)
    public UUID getStepExecutionIdByStepId(UUID executionId, UUID stepId) {
        return findStepExecutionIdByStepId(executionId, stepId).orElseThrow(() ->
                new RecoveryStepExecutionNotFoundException(executionId.toString(), stepId.toString()));
    }

    /**
     * The stored prompt time is the start point that getWaitedOnPrompt measures from.
     */
    @Transactional
    public void promptOnStep(UUID stepExecutionId) {
        executionStepRepo.findById(stepExecutionId)
                .orElseThrow(NotFoundException::new)
                .setPromptTime(new Date());
    }

    /**
     * With a prompt execution id, only that execution and its steps that have no end time are
     * targeted, and recoveries are limited to those steps. Without one, the subclass supplies the
     * execution ids and every recovery that has no end time is failed. Recoveries are failed
     * first, then steps, then executions.
     */
    @Transactional
    public void completeUnfinishedExecutions(Optional<UUID> promptExecutionId) {
        List<UUID> unfinishedExecIds = new ArrayList<>();
        List<UUID> unfinishedStepExecIds = new ArrayList<>();

        boolean isSuspendedOnPrompt = promptExecutionId.isPresent();
        if (isSuspendedOnPrompt) {
            unfinishedExecIds.add(promptExecutionId.get());
            unfinishedStepExecIds = executionStepRepo.findAllStepExecIdsByPlanExecIdAndExecEndNull(promptExecutionId.get());
        } else {
            unfinishedExecIds = findUnfinishedExecutionIdsWithoutPromptStep();
        }

        failUnfinishedRecoveries(isSuspendedOnPrompt, unfinishedStepExecIds);
        failUnfinishedExecutionSteps(unfinishedExecIds);
        failUnfinishedExecutions(unfinishedExecIds);
    }

    protected void failUnfinishedRecoveries(boolean isSuspendedOnPrompt, List<UUID> unfinishedStepExecIds) {
        final Date now = new Date();
        List<REE> unfinishedRecoveries;

        // In prompt mode the step id list comes only from the prompt execution and may be empty.
        if (isSuspendedOnPrompt) {
            unfinishedRecoveries = replicationRecoveryRepo.findAllByExecEndNullAndExecStepId(unfinishedStepExecIds);
        } else {
            unfinishedRecoveries = replicationRecoveryRepo.findAllByExecEndNull();
        }

        // Recoveries are handled in batches of 100; each one is changed in memory and written when
        // the transaction commits.
        pagingUtil.pagedInClause(unfinishedRecoveries, 100, pagedRecoveries -> {
            pagedRecoveries.stream().forEach(recovery -> {
                // The state is read before the recovery is changed, so a replication still
                // IN_PROGRESS is recorded as NOT_STARTED.
                String replicationRecoveryState = getReplicationRecoveryState(recovery.getReplicationId());

                recovery.setExecEnd(now);
                recovery.setResult(Task.State.FAILED.name());
                // An empty list serializes to null, so any earlier warnings are cleared.
                recovery.setWarnings(serializeWarnings(Collections.emptyList()));
                recovery.setError(serializeError(apiErrorProvider.convertException(new TaskAbortedException())));
                recovery.setRecoveryState(transformRecoveryState(replicationRecoveryState));
            });
        });
    }

    /**
     * A bulk repository update in batches of 100 execution ids sets the end time to now, skipped
     * to false and the result to FAILED.
     */
    protected void failUnfinishedExecutionSteps(List<UUID> unfinishedExecIds) {
        final Date now = new Date();
        pagingUtil.pagedInClause(unfinishedExecIds, 100,
                executionIds -> executionStepRepo.updateUnfinishedExecutionSteps(executionIds, now, false, Task.State.FAILED.name()));
    }

    /**
     * The same batched bulk update for the executions themselves, with a serialized task-aborted
     * error as the stored error.
     */
    protected void failUnfinishedExecutions(List<UUID> unfinishedExecIds) {
        final Date now = new Date();
        pagingUtil.pagedInClause(unfinishedExecIds, 100,
                executionIds -> executionRepo.updateUnfinishedExecutions(executionIds, now, Task.State.FAILED.name(), serializeError(
                        apiErrorProvider.convertException(new TaskAbortedException()))));
    }

    /**
     * Only IN_PROGRESS is mapped, to NOT_STARTED; every other value, null included, is returned
     * unchanged.
     */
    protected String transformRecoveryState(String currentState) {
        if (RecoveryState.IN_PROGRESS.name().equals(currentState)) {
            return RecoveryState.NOT_STARTED.name();
        }
        return currentState;
    }

    /**
     * A null end time means the record is still running, so the current time is used.
     */
    protected long getEndTime(Date endTime) {
        return endTime == null ? System.currentTimeMillis() : endTime.getTime();
    }

    /**
     * For example, a prompt at 1000 ms and an end at 4000 ms gives 3000; no prompt gives 0; an
     * open record is measured up to now.
     */
    protected long getWaitedOnPrompt(Date promptTime, Date endTime) {
        return promptTime == null ? 0 : getEndTime(endTime) - promptTime.getTime();
    }

    /**
     * A serialization failure is logged and yields null, so the calling end or fail method still
     * completes.
     */
    protected String serializeError(ApiError error) {
        try {
            if (error == null) {
                return null;
            }

            return mapper.writeValueAsString(error);
        } catch (Exception e) {
            log.warn("Failed to serialize error {}", error, e);
            return null;
        }
    }

    /**
     * Both null and an empty list give a null column; otherwise the whole list is written as one
     * JSON array.
     */
    protected String serializeWarnings(List<ResultWarning> warnings) {
        try {
            if (warnings == null || warnings.isEmpty()) {
                return null;
            }

            return mapper.writeValueAsString(warnings);
        } catch (Exception e) {
            log.warn("Failed to serialize warnings {}", warnings, e);
            return null;
        }
    }
}
