/*
 * Builds recovery plan execution reports for the manager site from stored execution entities.
 * Steps that have run are reported from their step entities and saved per-replication recovery
 * rows. Steps not yet run are found by comparing the plan's ordered step list with the step IDs
 * already executed. Their VM entries are rebuilt from the replications linked to each step, plus
 * the live recovery state held in DestinationStateRepo. A map from step ID to linked replications,
 * built by getStepsToReplicationsMap, ties these together. Saved report text is turned back into
 * objects by deserializeReport.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.common.model.recoveryplan.report.RecoveryExecution;
import com.vmware.h4.manager.api.recoveryplan.report.ManagerRecoveryPlanExecutionReport;
import com.vmware.h4.manager.api.recoveryplan.report.ManagerRecoveryPlanExecutionStep;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.model.ManagerRecoveryPlanExecutionEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanExecutionReportEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanExecutionStepEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanReplicationRecoveryEntity;
import com.vmware.h4.manager.model.ManagerRecoveryStepEntity;
import com.vmware.h4.manager.model.ManagerRecoveryStepRepository;
import com.vmware.h4.manager.model.RecoveryStepReplicationEntity;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionReportRepoBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionStepEntityBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository that provides API to retrieve RecoveryPlanExecutionReports for Manager.
 */
@Repository
public class ManagerRecoveryPlanExecutionReportRepo extends
        RecoveryPlanExecutionReportRepoBase<ReplicationEntity, ManagerRecoveryPlanExecutionEntity, ManagerRecoveryStepEntity, ManagerRecoveryPlanExecutionReportEntity, ManagerRecoveryPlanExecutionReport> {

    /**
     * Gives both the plan's ordered steps and the step-to-replication links.
     */
    @Autowired
    protected ManagerRecoveryStepRepository recoveryStepRepo;

    /**
     * Provides the local site name stamped on every report.
     */
    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * In-memory destination state, read for the current recovery state of replications in steps
     * that have no recovery rows.
     */
    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    @Override
    protected ManagerRecoveryPlanExecutionReport deserializeReport(String reportStr) {

        // mapper is inherited from the base class.
        try {
            return mapper.readValue(reportStr, ManagerRecoveryPlanExecutionReport.class);
        } catch (Exception e) {
            // Any parse failure is rethrown unchecked with the original cause kept, so callers
            // need no checked-exception handling.
            throw new RuntimeException("Failed to deserialize execution report", e);
        }
    }

    protected Map<UUID, List<ReplicationEntity>> getStepsToReplicationsMap(UUID planId) {
        // Groups link rows by step ID, keeping query order within each group; a step with no
        // linked replications has no key at all, which is why lookups below use getOrDefault with
        // an empty list.
        return recoveryStepRepo.getStepsAndReplications(planId)
                .stream()
                .collect(Collectors.groupingBy(rel -> rel.getRecoveryStep().getId(),
                                    Collectors.mapping(RecoveryStepReplicationEntity::getReplication, Collectors.toList())));
    }

    /**
     * Example: plan steps A, B and C in sequence order, with executed step rows for A and B,
     * returns only C, still ordered by sequence.
     */
    @Override
    protected List<ManagerRecoveryStepEntity> findNotStartedSteps(ManagerRecoveryPlanExecutionEntity executionEntity) {

        // A set is used so that repeated rows for one step count once and membership checks are
        // quick.
        Set<UUID> executedStepIds = executionEntity.getSteps()
                .stream()
                .map(RecoveryPlanExecutionStepEntityBase::getStepId)
                .collect(Collectors.toSet());

        return recoveryStepRepo.findAllByRecoveryPlanIdOrderBySequence(executionEntity.getPlan().getId())
                .stream()
                .filter(step -> !executedStepIds.contains(step.getId()))
                .collect(Collectors.toList());
    }

    @Override
    protected ManagerRecoveryPlanExecutionReport toReport(ManagerRecoveryPlanExecutionEntity executionEntity,
                                                          List<ManagerRecoveryStepEntity> notStartedSteps,
                                                          Map<UUID, List<ReplicationEntity>> stepToVmReplicationEntities) {

        // Executed steps keep the order of getSteps(), and not-started steps follow in plan
        // sequence order; the operation enum is reported by name, and the start and end times as
        // getTime() longs.
        return new ManagerRecoveryPlanExecutionReport(executionEntity.getId(),
                                                      runtimeConfig.localSite(),
                                                      executionEntity.getOperation().name(),
                                                      executionEntity.getPlan().getId(),
                                                      executionEntity.getPlanName(),
                                                      executionEntity.getPlanDescription(),
                                                      executionEntity.getPlanType(),
                                                      executionEntity.getPlanOwner(),
                                                      executionEntity.getExecStart().getTime(),
                                                      executionEntity.getExecEnd().getTime(),
                                                      executionEntity.getResult(),
                                                      deserializeError(executionEntity.getError()),
                                                      executionEntity.getSteps()
                                                              .stream()
                                                              .map(se -> toReportStep(se, stepToVmReplicationEntities
                                                                      .getOrDefault(se.getStepId(), Collections.emptyList())))
                                                              .collect(Collectors.toList()),
                                                      notStartedSteps
                                                              .stream()
                                                              .map(se -> toNotStartedReportStep(se, stepToVmReplicationEntities
                                                                      .getOrDefault(se.getId(), Collections.emptyList())))
                                                              .collect(Collectors.toList()));
    }


    @Override
    protected UUID getPlanId(ManagerRecoveryPlanExecutionEntity planExecutionEntity) {

       // The plan ID is read through the execution's plan relation.
       return planExecutionEntity.getPlan().getId();
    }

    @Override
    protected UUID getPlanId(ManagerRecoveryPlanExecutionReportEntity planExecutionReportEntity) {
        // Same lookup for a saved report entity, through its own plan relation.
        return planExecutionReportEntity.getPlan().getId();

    }

    /**
     * Does the same filtering as the overload above, but maps each remaining step straight to a
     * report step with zero times, not skipped and no result.
     */
    protected List<ManagerRecoveryPlanExecutionStep> findNotStartedSteps(ManagerRecoveryPlanExecutionEntity executionEntity,
                                                                         Map<UUID, List<ReplicationEntity>> stepToVmReplicationEntities) {

        Set<UUID> executedStepIds = executionEntity.getSteps()
                .stream()
                .map(RecoveryPlanExecutionStepEntityBase::getStepId)
                .collect(Collectors.toSet());

        // The order by sequence carries through the filter, so the output stays in plan order.
        return recoveryStepRepo.findAllByRecoveryPlanIdOrderBySequence(executionEntity.getPlan().getId())
                .stream()
                .filter(step -> !executedStepIds.contains(step.getId()))
                .map(step -> new ManagerRecoveryPlanExecutionStep(step.getId(),
                                                                  step.getSequence(),
                                                                  step.getName(),
                                                                  step.getDelay(),
                                                                  step.getPrompt(),
                                                                  0L, 0L, 0L, false, null,
                                                                  craftRecoveryExecutions(stepToVmReplicationEntities
                                                                          .getOrDefault(step.getId(), Collections.emptyList()))))
                .collect(Collectors.toList());
    }

    protected ManagerRecoveryPlanExecutionStep toReportStep(ManagerRecoveryPlanExecutionStepEntity stepEntity,
                                                            List<ReplicationEntity> replicationEntities) {

        // The sequence here is the execution sequence stored when the step ran, not the plan's
        // step sequence; end time and prompt wait time are derived by base-class helpers.
        return new ManagerRecoveryPlanExecutionStep(stepEntity.getId(),
                                                    stepEntity.getExecSeq(),
                                                    stepEntity.getStepName(),
                                                    stepEntity.getStepDelay(),
                                                    stepEntity.getPrompt(),
                                                    stepEntity.getExecStart().getTime(),
                                                    getEndTime(stepEntity.getExecEnd()),
                                                    getWaitedOnPrompt(stepEntity.getPromptTime(), stepEntity.getExecEnd()),
                                                    stepEntity.isSkipped(),
                                                    stepEntity.getResult(),
                                                    // skipped steps have no recovery executions, so they are built from the replications
                                                    stepEntity.isSkipped() ? craftRecoveryExecutions(replicationEntities)
                                                            : composeRecoveryExecutions(stepEntity.getRecoveryExecutions()));
    }

    /**
     * Placeholder report step for a step that has not run: the start, end and prompt-wait times
     * are 0, skipped is false and the result is null.
     */
    protected ManagerRecoveryPlanExecutionStep toNotStartedReportStep(ManagerRecoveryStepEntity stepEntity,
                                                                      List<ReplicationEntity> replicationEntities) {

        // Uses the plan step's own sequence, since no execution sequence exists yet.
        return new ManagerRecoveryPlanExecutionStep(stepEntity.getId(),
                                                    stepEntity.getSequence(),
                                                    stepEntity.getName(),
                                                    stepEntity.getDelay(),
                                                    stepEntity.getPrompt(),
                                                    0L, 0L, 0L, false, null,
                                                    craftRecoveryExecutions(replicationEntities));
    }

    /**
     * One recovery entry per linked replication, in list order; an empty list gives an empty
     * result.
     */
    protected List<RecoveryExecution> craftRecoveryExecutions(List<ReplicationEntity> replicationEntities) {
        return replicationEntities.stream()
                .map(this::craftRecoveryExecution)
                .collect(Collectors.toList());
    }

    protected RecoveryExecution craftRecoveryExecution(ReplicationEntity replicationEntity) {

        // The state is null when the replication has no entry in destination state, has only an
        // empty placeholder, or lacks recovery info or a recovery state, because each map step
        // turns a null into an empty Optional. A recorded state of COMPLETE yields the text
        // "COMPLETE".
        String recoveryState = destinationStateRepo.findById(replicationEntity.getId())
                .map(ds -> ds.recoveryInfo)
                .map(ri -> ri.recoveryState)
                .map(Enum::toString)
                .orElse(null);
        // The source site comes from the replication's saved settings, not from a recovery row.
        String sourceSite = replicationEntity.getSettings().getSourceReplicator().getSite();

        // Entries built from a replication have times of 0, a null result and error, and no
        // warnings, because no recovery ran for them.
        return new RecoveryExecution(replicationEntity.getId(), replicationEntity.getOwner(), sourceSite,
                                     replicationEntity.getVmName(), recoveryState, 0L, 0L, null, null,
                                     Collections.emptyList());
    }

    /**
     * Keeps the order of the saved recovery rows.
     */
    protected List<RecoveryExecution> composeRecoveryExecutions(List<ManagerRecoveryPlanReplicationRecoveryEntity> recoveryExecutionsEntities) {
        return recoveryExecutionsEntities.stream()
                .map(this::toRecoveryExecution)
                .collect(Collectors.toList());
    }

    protected RecoveryExecution toRecoveryExecution(ManagerRecoveryPlanReplicationRecoveryEntity recoveryEntity) {

        // The start time is reported as a getTime() long; the end time and the stored error and
        // warning strings go through base-class helpers.
        return new RecoveryExecution(recoveryEntity.getReplicationId(),
                                     recoveryEntity.getOwner(),
                                     recoveryEntity.getSourceSite(),
                                     recoveryEntity.getVmName(),
                                     recoveryEntity.getRecoveryState(),
                                     recoveryEntity.getExecStart().getTime(),
                                     getEndTime(recoveryEntity.getExecEnd()),
                                     recoveryEntity.getResult(),
                                     deserializeError(recoveryEntity.getError()),
                                     deserializeWarnings(recoveryEntity.getWarnings()));
    }
}
