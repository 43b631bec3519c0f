/*
 * Builds cloud-side recovery plan execution reports from persisted execution entities by
 * overriding hooks of a generic report repository base. getStepsToReplicationsMap gathers the VM
 * replications behind each plan step, findNotStartedSteps lists plan steps with no execution
 * record, and toReport merges the execution entity, those steps and that map into one report.
 * Executed steps take their VM detail from recorded recovery executions. Skipped and not-started
 * steps get placeholder VM entries built from the current replication entities. In both cases the
 * entries are grouped per vApp replication.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.model.recoveryplan.report.CloudRecoveryPlanExecutionReport;
import com.vmware.h4.cloud.api.model.recoveryplan.report.CloudRecoveryPlanExecutionStep;
import com.vmware.h4.cloud.api.model.recoveryplan.report.VappRecoveryExecution;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.CloudRecoveryPlanExecutionEntity;
import com.vmware.h4.cloud.model.CloudRecoveryPlanExecutionReportEntity;
import com.vmware.h4.cloud.model.CloudRecoveryPlanExecutionStepEntity;
import com.vmware.h4.cloud.model.CloudRecoveryPlanReplicationRecoveryEntity;
import com.vmware.h4.cloud.model.CloudRecoveryStepRepository;
import com.vmware.h4.cloud.model.RecoveryStepEntity;
import com.vmware.h4.cloud.model.VAppReplicationEntity;
import com.vmware.h4.cloud.model.VmReplicationEntity;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryExecution;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionReportRepoBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CloudRecoveryPlanExecutionReportRepo extends
        RecoveryPlanExecutionReportRepoBase<VmReplicationEntity, CloudRecoveryPlanExecutionEntity, RecoveryStepEntity,
                CloudRecoveryPlanExecutionReportEntity, CloudRecoveryPlanExecutionReport> {

    /**
     * Source of the plan's ordered steps and of the step-to-replication joins used for the map and
     * both findNotStartedSteps overloads.
     */
    @Autowired
    protected CloudRecoveryStepRepository recoveryStepRepo;

    /**
     * Supplies the local site stamped into every report built here.
     */
    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Override
    protected CloudRecoveryPlanExecutionReport deserializeReport(String reportStr) {
        // Any parse failure, checked or not, is rethrown unchecked with the cause kept, so callers
        // need no checked-exception handling.
        try {
            return mapper.readValue(reportStr, CloudRecoveryPlanExecutionReport.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize execution report", e);
        }
    }

    /**
     * Merges two queries: VMs assigned to a step directly, and vApps assigned to a step expanded
     * to all their VMs. compute returns the existing list or a new empty one, which then receives
     * the VMs. For example, a step holding VM v1 and a vApp with v2 and v3 maps to [v1, v2, v3].
     * The list does not remove duplicates. Steps with no replications have no key, which is why
     * callers use getOrDefault with an empty list.
     */
    protected Map<UUID, List<VmReplicationEntity>> getStepsToReplicationsMap(UUID planId) {
        Map<UUID, List<VmReplicationEntity>> stepToReplications = new HashMap<>();
        recoveryStepRepo.getStepsAndVmReplications(planId).forEach(e ->
                stepToReplications.compute(e.getRecoveryStep().getId(), (s, vms) -> vms == null ? new ArrayList<>() : vms)
                        .add(e.getVmReplication()));
        recoveryStepRepo.getStepsAndVappAndVmReplications(planId).forEach(e ->
                stepToReplications.compute(e.getRecoveryStep().getId(), (s, vms) -> vms == null ? new ArrayList<>() : vms)
                        .addAll(e.getVappReplication().getVmReplications()));
        return stepToReplications;
    }

    @Override
    protected List<RecoveryStepEntity> findNotStartedSteps(CloudRecoveryPlanExecutionEntity executionEntity) {
        // Executed records are matched by the plan step id they point to, not by their own id.
        Set<UUID> executedStepIds = executionEntity.getSteps().stream().map(s -> s.getStepId()).collect(Collectors.toSet());
        // Filtering keeps the repository's sequence order, so not-started steps appear in plan
        // order.
        return recoveryStepRepo.findAllByRecoveryPlanIdOrderBySequence(executionEntity.getPlan().getId()).stream()
                .filter(step -> !executedStepIds.contains(step.getId())).collect(Collectors.toList());
    }

    /**
     * Requires execStart and execEnd to be set, since both are turned into epoch milliseconds
     * directly. Executed steps look up replications by their stepId, while not-started steps use
     * their own id, because those are plan step entities.
     */
    @Override
    protected CloudRecoveryPlanExecutionReport toReport(
            CloudRecoveryPlanExecutionEntity executionEntity, List<RecoveryStepEntity> notStartedSteps, Map<UUID, List<VmReplicationEntity>> stepToReplications) {

        return new CloudRecoveryPlanExecutionReport(
                executionEntity.getId(),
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
                executionEntity.getSteps().stream()
                        .map(se -> toReportStep(se, stepToReplications.getOrDefault(se.getStepId(), Collections.emptyList())))
                        .collect(Collectors.toList()),
                notStartedSteps.stream()
                        .map(se -> toNotStartedReportStep(
                                se,
                                stepToReplications.getOrDefault(se.getId(), Collections.emptyList())))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Both overloads read the plan id through the entity's plan reference.
     */
    @Override
    protected UUID getPlanId(CloudRecoveryPlanExecutionEntity planExecutionEntity) {
        return planExecutionEntity.getPlan().getId();
    }

    @Override
    protected UUID getPlanId(CloudRecoveryPlanExecutionReportEntity planExecutionReportEntity) {
        return planExecutionReportEntity.getPlan().getId();
    }

    /**
     * Same filtering as the single-argument overload, but it builds report steps directly. It uses
     * zero start, end and prompt-wait times, not skipped, a null result, and placeholder VM
     * entries from the given map.
     */
    protected List<CloudRecoveryPlanExecutionStep> findNotStartedSteps(CloudRecoveryPlanExecutionEntity executionEntity, Map<UUID, List<VmReplicationEntity>> stepToVmReplicationEntities) {
        Set<UUID> executedStepIds = executionEntity.getSteps().stream().map(s -> s.getStepId()).collect(Collectors.toSet());
        return recoveryStepRepo.findAllByRecoveryPlanIdOrderBySequence(executionEntity.getPlan().getId()).stream()
                .filter(step -> !executedStepIds.contains(step.getId()))
                .map(step -> new CloudRecoveryPlanExecutionStep(step.getId(), step.getSequence(), step.getName(), step.getDelay(), step.getPrompt(), 0L, 0L, 0L, false, null, craftVappRecoveryExecutions(stepToVmReplicationEntities.getOrDefault(step.getId(), Collections.emptyList()))))
                .collect(Collectors.toList());
    }


    /**
     * Skipped steps take their VM list from the step's replication entities, while other steps use
     * the step's recorded recovery executions. End time and prompt wait come from the base helpers
     * getEndTime and getWaitedOnPrompt.
     */
    protected CloudRecoveryPlanExecutionStep toReportStep(
            CloudRecoveryPlanExecutionStepEntity stepEntity, List<VmReplicationEntity> vmReplicationEntities) {
        return new CloudRecoveryPlanExecutionStep(stepEntity.getId(), stepEntity.getExecSeq(),
                stepEntity.getStepName(), stepEntity.getStepDelay(), stepEntity.getPrompt(),
                stepEntity.getExecStart().getTime(), getEndTime(stepEntity.getExecEnd()),
                getWaitedOnPrompt(stepEntity.getPromptTime(), stepEntity.getExecEnd()),
                stepEntity.isSkipped(), stepEntity.getResult(), stepEntity.isSkipped() ?
                craftVappRecoveryExecutions(vmReplicationEntities) :
                composeVappRecoveryExecutions(stepEntity.getRecoveryExecutions()));
    }

    /**
     * Shaped like the not-started steps of the two-argument findNotStartedSteps: zero times, not
     * skipped, null result.
     */
    protected CloudRecoveryPlanExecutionStep toNotStartedReportStep(RecoveryStepEntity stepEntity, List<VmReplicationEntity> vmReplicationEntities) {
        return new CloudRecoveryPlanExecutionStep(stepEntity.getId(), stepEntity.getSequence(),
                stepEntity.getName(), stepEntity.getDelay(), stepEntity.getPrompt(), 0L, 0L, 0L,
                false, null, craftVappRecoveryExecutions(vmReplicationEntities));
    }

    /**
     * Groups VMs into sets keyed by vApp replication id, with one VappRecoveryExecution per group.
     * For example, v1 and v2 in vApp X and v3 in vApp Y give two entries, X{v1,v2} and Y{v3}.
     * Output order follows the grouping map's iteration order, not step or input order.
     */
    protected List<VappRecoveryExecution> craftVappRecoveryExecutions(List<VmReplicationEntity> vmReplicationEntities) {
        Map<String, Set<VmReplicationEntity>> vappIdToVmReplications = vmReplicationEntities.stream()
                .collect(Collectors.groupingBy(vmR -> vmR.getVAppReplication().getId(), Collectors.toSet()));

        return vappIdToVmReplications.entrySet().stream().map(entry -> {
                    // Every member of a group shares the same vApp replication, and groupingBy
                    // never yields empty groups, so any element can supply the vApp fields.
                    VmReplicationEntity vmReplicationEntity = entry.getValue().iterator().next();
                    VAppReplicationEntity vappEntity = vmReplicationEntity.getVAppReplication();
                    // The vApp's source site is resolved once and handed to each VM entry of the
                    // group.
                    String sourceSite = vappEntity.getSourceVAppInfoEntity().getSourceSite().getSite();
                    return new VappRecoveryExecution(
                            entry.getKey(),
                            vappEntity.getOwner(),
                            vappEntity.getvAppDescriptorEntity().getName(),
                            sourceSite,
                            entry.getValue().stream()
                                    .map(vmReplEntity -> craftVmRecoveryExecution(vmReplEntity, sourceSite))
                                    .collect(Collectors.toSet()));
                }
        ).collect(Collectors.toList());
    }

    /**
     * Builds a placeholder entry from the replication's current recovery state. It has zero start
     * and end times, no result or error, and no warnings.
     */
    protected RecoveryExecution craftVmRecoveryExecution(VmReplicationEntity vmReplicationEntity, String sourceSite) {
        return new RecoveryExecution(vmReplicationEntity.getId(), vmReplicationEntity.getOwner(),
                sourceSite, vmReplicationEntity.getVmName(), vmReplicationEntity.getRecoveryState(),
                0L, 0L, null, null, Collections.emptyList());
    }

    /**
     * Groups recorded per-VM recovery records by vApp replication id. The vApp id, owner, name and
     * source site come from one arbitrary record of each group, so these values are expected to
     * match across the group.
     */
    protected List<VappRecoveryExecution> composeVappRecoveryExecutions(List<CloudRecoveryPlanReplicationRecoveryEntity> recoveryExecutions) {
        Map<String, Set<CloudRecoveryPlanReplicationRecoveryEntity>> vappIdToRecoveryExecutions = recoveryExecutions.stream()
                .collect(Collectors.groupingBy(r -> r.getVappReplicationId(), Collectors.toSet()));

        return vappIdToRecoveryExecutions.entrySet().stream().map(entry -> {
                    CloudRecoveryPlanReplicationRecoveryEntity recoveryEntity = entry.getValue().iterator().next();
                    String sourceSite = recoveryEntity.getSourceSite();
                    return new VappRecoveryExecution(
                            recoveryEntity.getVappReplicationId(),
                            recoveryEntity.getOwner(),
                            recoveryEntity.getVappName(),
                            sourceSite,
                            entry.getValue().stream()
                                    .map(r -> toRecoveryExecution(r, sourceSite))
                                    .collect(Collectors.toSet()));
                }
        ).collect(Collectors.toList());
    }

    /**
     * Start time is taken directly as epoch milliseconds, while end time goes through getEndTime.
     * Error and warnings are stored serialized and decoded through the base helpers.
     */
    protected RecoveryExecution toRecoveryExecution(CloudRecoveryPlanReplicationRecoveryEntity recoveryEntity, String sourceSite) {
        return new RecoveryExecution(recoveryEntity.getReplicationId(), recoveryEntity.getOwner(),
                sourceSite, recoveryEntity.getVmName(), recoveryEntity.getRecoveryState(), recoveryEntity.getExecStart().getTime(),
                getEndTime(recoveryEntity.getExecEnd()), recoveryEntity.getResult(), deserializeError(recoveryEntity.getError()),
                deserializeWarnings(recoveryEntity.getWarnings()));
    }
}
