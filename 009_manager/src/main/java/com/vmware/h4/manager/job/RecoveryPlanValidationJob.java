/*
 * Validates a recovery plan and returns both the resources checked and the results. execute loads
 * the plan, scoped to the current owner and admin flag, and keeps only the steps belonging to that
 * plan. It then records plan and step emptiness checks, merges in one resource per VM replication,
 * and, if any replication ids exist, hands them to a replication validation child job. Each stage
 * builds a partial RecoveryPlanValidationResult that is combined with merge. The child's results
 * are merged into the accumulated result in the child callback, which produces the job's return
 * value.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResource;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.exceptions.common.RecoveryPlanNoStepsException;
import com.vmware.h4.exceptions.common.RecoveryStepNoReplicationsException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.replication.BaseReplicationJob;
import com.vmware.h4.manager.repo.ManagerRecoveryPlanRepo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RecoveryPlanValidationJob extends BaseReplicationJob implements Job<RecoveryPlanValidationResult> {
    private static final Logger log = LoggerFactory.getLogger(RecoveryPlanValidationJob.class);

    protected final UUID recoveryPlanId;
    protected final RecoveryType recoveryType;

    @Autowired
    protected ManagerRecoveryPlanRepo recoveryPlanRepo;

    @Autowired
    protected JobFactory jobFactory;

    public RecoveryPlanValidationJob(UUID recoveryPlanId, RecoveryType recoveryType) {
        this.recoveryPlanId = recoveryPlanId;
        this.recoveryType = recoveryType;
    }

    @Override
    public RecoveryPlanValidationResult execute(JobExecution<RecoveryPlanValidationResult> jobExecution) {
        jobExecution.onProgress(0);

        log.info("Validating recovery plan {}", recoveryPlanId);

        RecoveryPlanInfo recoveryPlan = recoveryPlanRepo.getRecoveryPlan(
                recoveryPlanId,
                currentOwner(),
                securityHolder.isAdmin());

        // allSteps loads every step in the repository. The filter by plan id happens in memory.
        List<RecoveryStepInfo> steps = recoveryPlanRepo.allSteps().stream()
                .filter(s -> s.recoveryPlanId.equals(recoveryPlanId))
                .collect(Collectors.toList());

        // The emptiness checks form the base result that every later stage merges into.
        RecoveryPlanValidationResult recoveryPlanValidationResult = validateArePlanAndStepsEmpty(recoveryPlan,
                steps);

        jobExecution.onProgress(20);

        recoveryPlanValidationResult = recoveryPlanValidationResult.merge(populateValidationResources(steps));

         // Collecting into a Set means a replication listed in several steps is validated once.
         // For example, steps A{r1,r2} and B{r2} give {r1,r2}.
         Set<String> replicationIds = steps.stream()
                .flatMap(s -> s.replications.stream())
                .map(r -> r.replicationId)
                .collect(Collectors.toSet());
        // With no replication ids, because the plan or all its steps are empty, the job returns
        // without a child job. The result then holds only the plan, step and replication resources
        // and the emptiness checks.
        if( replicationIds.isEmpty() ) {
            return recoveryPlanValidationResult;
        }

        return validateReplications(jobExecution, replicationIds, recoveryPlanValidationResult);
    }

    protected RecoveryPlanValidationResult validateReplications(JobExecution<RecoveryPlanValidationResult> jobExecution,
            Set<String> replicationIds, RecoveryPlanValidationResult recoveryPlanValidationResult) {
        // The callback merges the child's result set into the result accumulated so far. That
        // merged value becomes the job's result.
        return childJob(
                jobFactory.mkReplicationRecoveryValidationJob(replicationIds, recoveryType),
                jobExecution,
                30,
                40,
                replicationValidationResults -> populateValidationResults(
                        replicationValidationResults,
                        recoveryPlanValidationResult
                )
        );
    }

    /**
     * Emits exactly one EMPTY_PLAN result, keyed by plan id, and one EMPTY_STEP result per step,
     * keyed by step id. Empty cases are WARN with an ApiError and non-empty ones are SUCCESS with
     * no errors, so emptiness is never reported as FAILURE. Each result is stamped with the
     * current time when it is created.
     */
    protected RecoveryPlanValidationResult validateArePlanAndStepsEmpty(RecoveryPlanInfo recoveryPlan, List<RecoveryStepInfo> steps) {
        Set<ValidationResource> resources = new HashSet<>();
        Set<ValidationResult> results = new HashSet<>();

        // The plan resource has a null parent, each step points to the plan id, and each
        // replication points to its step id. Together they form a plan, step, replication tree.
        resources.add(new ValidationResource(String.valueOf(recoveryPlanId), String.valueOf(ValidationResource.ResouceType.PLAN),
                recoveryPlan.displayName, null));
        if(steps.isEmpty()){
            results.add(new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.WARN),
                    Set.of(new ApiError(new RecoveryPlanNoStepsException(recoveryPlan.displayName), null)),
                    String.valueOf(ValidationResult.ValidationType.EMPTY_PLAN), recoveryPlanId.toString()));
        } else {
            results.add(new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.SUCCESS),
                    Collections.emptySet(),
                    String.valueOf(ValidationResult.ValidationType.EMPTY_PLAN), recoveryPlanId.toString()));
        }
        steps.forEach(step -> {
            resources.add(new ValidationResource(String.valueOf(step.id), String.valueOf(ValidationResource.ResouceType.STEP),
                    step.name, String.valueOf(recoveryPlanId)));
            if(step.replications.isEmpty()){
                results.add(new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.WARN),
                        Set.of(new ApiError(new RecoveryStepNoReplicationsException(step.name), null)),
                        String.valueOf(ValidationResult.ValidationType.EMPTY_STEP), step.id.toString()));
            } else {
                results.add(new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.SUCCESS),
                        Collections.emptySet(),
                        String.valueOf(ValidationResult.ValidationType.EMPTY_STEP), step.id.toString()));
            }
        });
        return new RecoveryPlanValidationResult(resources, results);
    }

    protected RecoveryPlanValidationResult populateValidationResults(Set<ValidationResult> replicationValidationResults,
                                                                     RecoveryPlanValidationResult recoveryPlanValidationResult) {
        // The child only returns results, so they are wrapped with an empty resource set before
        // merging.
        return recoveryPlanValidationResult.merge(new RecoveryPlanValidationResult(Collections.emptySet(), replicationValidationResults));
    }

    /**
     * A VM_REPLICATION resource is built for every step that lists a replication, and each one
     * uses that step's id as its parent. Results are left empty because these resources are
     * checked later by the child job.
     */
    protected RecoveryPlanValidationResult populateValidationResources(List<RecoveryStepInfo> steps) {

        Set<ValidationResource> validationResources = steps.stream()
                .map(
                step -> step.replications.stream().map(
                        r->new ValidationResource(r.replicationId, String.valueOf(ValidationResource.ResouceType.VM_REPLICATION),
                                                 r.resourceName, String.valueOf(step.id))
                ).collect(Collectors.toSet())
        ).flatMap(Collection::stream).collect(Collectors.toSet());

        return new RecoveryPlanValidationResult(validationResources, Collections.emptySet());
    }

    /**
     * The workflow name is "validate" followed by the recovery type's jobType.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(
                "validate" + recoveryType.jobType,
                "recoveryPlan",
                recoveryPlanId.toString()
        );
    }
}
