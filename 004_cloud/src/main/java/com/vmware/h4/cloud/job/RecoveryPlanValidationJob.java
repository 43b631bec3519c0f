/*
 * Validates a recovery plan as a job and builds one RecoveryPlanValidationResult in stages,
 * reporting progress at 0, 20, 30 and 40. It first records the plan and its steps as resources,
 * with warnings for an empty plan or empty steps. It then adds VM and vApp replication resources
 * taken both from the steps and from the vApp replications of each step. If any VM replication ids
 * exist, forked refresh jobs fetch vApp settings for each source site to check that every VM of
 * each vApp is replicated. A forked replication validation job runs last, and its results are
 * merged into the same result.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.api.exceptions.NotAllVmsAreReplicatedInVappException;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.model.PeerVappSettingsRefreshSpec;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.projection.RecoveryStepVappVmReplications;
import com.vmware.h4.cloud.repo.CloudRecoveryPlanRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResource;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.exceptions.common.IncompleteValidationException;
import com.vmware.h4.exceptions.common.RecoveryPlanNoStepsException;
import com.vmware.h4.exceptions.common.RecoveryStepNoReplicationsException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * recoveryPlanId and recoveryType are fixed when the job is built, while the repositories are set
 * by field injection, so they are only usable after Spring has wired the job.
 */
public class RecoveryPlanValidationJob extends C4BaseJob implements Job<RecoveryPlanValidationResult> {
    private static final Logger log = LoggerFactory.getLogger(RecoveryPlanValidationJob.class);

    protected final UUID recoveryPlanId;
    /**
     * Picks the replication validation job variant and also forms part of the workflow type name
     * in getWorkflowInfo.
     */
    protected final RecoveryType recoveryType;

    @Autowired
    protected CloudRecoveryPlanRepo cloudRecoveryPlanRepo;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    public RecoveryPlanValidationJob(UUID recoveryPlanId, RecoveryType recoveryType) {
        super();
        this.recoveryPlanId = recoveryPlanId;
        this.recoveryType = recoveryType;
    }

    @Override
    public RecoveryPlanValidationResult execute(JobExecution<RecoveryPlanValidationResult> jobExecution) {
        jobExecution.onProgress(0);

        log.info("Validating recovery plan {}", recoveryPlanId);

        // Every repository call in this job passes the current owner and the admin flag, so the
        // plan, steps and replications are all read under the same scope.
        RecoveryPlanInfo recoveryPlan = cloudRecoveryPlanRepo.getRecoveryPlan(recoveryPlanId, currentOwner(), securityHolder.isAdmin());
        List<RecoveryStepInfo> steps = cloudRecoveryPlanRepo.allStepsForPlan(recoveryPlanId, currentOwner(), securityHolder.isAdmin());

        // At this point the result holds only PLAN and STEP resources and EMPTY_PLAN or EMPTY_STEP
        // results, and the later stages add to it.
        RecoveryPlanValidationResult recoveryPlanValidationResult = validateArePlanAndStepsEmpty(recoveryPlan, steps);
        jobExecution.onProgress(20);

        Set<RecoveryStepVappVmReplications> stepToVappVmReplications = cloudRecoveryPlanRepo
            .getStepsAndVappAndVmReplications(recoveryPlanId, currentOwner(), securityHolder.isAdmin());
        jobExecution.onProgress(30);

        // Replication resources are added even when the plan ends up with no VM replications to
        // validate, so the caller still sees the whole tree.
        recoveryPlanValidationResult = recoveryPlanValidationResult
            .addValidationResources(collectValidationResources(steps, stepToVappVmReplications));

        // Calls collectValidationResources a second time and keeps only VM_REPLICATION ids,
        // covering both plain VM replications in steps and VMs inside vApp replications.
        Set<String> vmReplIds = aggregateVmReplicationIds(steps, stepToVappVmReplications);
        jobExecution.onProgress(40);

        // A plan without VM replications skips the vApp check and the replication validation, and
        // returns with progress left at 40.
        if (vmReplIds.isEmpty()) {
            return recoveryPlanValidationResult;
        }

        return validateAllVmsOfVappAreReplicated(jobExecution, vmReplIds, recoveryPlanValidationResult);

    }

    /**
     * Forks the replication recovery validation job over the progress range from now up to 90. The
     * child yields a collection of sets that is flattened into one set, so {a,b} and {c} become
     * {a,b,c}, and these are merged into the running result.
     */
    protected RecoveryPlanValidationResult validateReplications(JobExecution<RecoveryPlanValidationResult> jobExecution,
        Set<String> vmReplications, RecoveryPlanValidationResult recoveryPlanValidationResult) {
        return fork(jobExecution,
            jobExecution.getProgress(), 90.0,
            jobFactory.mkReplicationRecoveryValidationJob(vmReplications, recoveryType),
            replicationValidationResults -> populateValidationResults(replicationValidationResults
                .stream().flatMap(Set::stream).collect(Collectors.toSet()),
                recoveryPlanValidationResult));
    }

    /**
     * Builds one PLAN resource with a null parent and one EMPTY_PLAN result, then one STEP
     * resource with the plan as parent and one EMPTY_STEP result for each step. Two steps where
     * one has no replications give three resources and three results: plan SUCCESS, one step WARN
     * and one step SUCCESS.
     */
    protected RecoveryPlanValidationResult validateArePlanAndStepsEmpty(RecoveryPlanInfo recoveryPlan,
        List<RecoveryStepInfo> steps) {
        Set<ValidationResource> resources = new HashSet<>();
        Set<ValidationResult> results = new HashSet<>();

        resources.add(new ValidationResource(
            String.valueOf(recoveryPlanId),
            String.valueOf(ValidationResource.ResouceType.PLAN),
            recoveryPlan.displayName, null));

        // An empty plan is a WARN, not a failure, so the job goes on and returns a result.
        if (steps.isEmpty()) {
            results.add(new ValidationResult(
                System.currentTimeMillis(),
                String.valueOf(ValidationResult.Result.WARN),
                Set.of(new ApiError(new RecoveryPlanNoStepsException(recoveryPlan.displayName), null)),
                String.valueOf(ValidationResult.ValidationType.EMPTY_PLAN),
                recoveryPlanId.toString()));
        } else {
            results.add(new ValidationResult(
                System.currentTimeMillis(),
                String.valueOf(ValidationResult.Result.SUCCESS),
                Collections.emptySet(),
                String.valueOf(ValidationResult.ValidationType.EMPTY_PLAN),
                recoveryPlanId.toString()));
        }

        steps.forEach(step -> {
            resources.add(new ValidationResource(
                String.valueOf(step.id),
                String.valueOf(ValidationResource.ResouceType.STEP),
                step.name, recoveryPlanId.toString()));

            if (step.replications.isEmpty()) {
                results.add(new ValidationResult(
                    System.currentTimeMillis(),
                    String.valueOf(ValidationResult.Result.WARN),
                    Set.of(new ApiError(new RecoveryStepNoReplicationsException(step.name), null)),
                    String.valueOf(ValidationResult.ValidationType.EMPTY_STEP),
                    step.id.toString()));
            } else {
                results.add(new ValidationResult(
                    System.currentTimeMillis(),
                    String.valueOf(ValidationResult.Result.SUCCESS),
                    Collections.emptySet(),
                    String.valueOf(ValidationResult.ValidationType.EMPTY_STEP),
                    step.id.toString()));
            }
        });

        return new RecoveryPlanValidationResult(resources, results);
    }

    /**
     * Checks that each vApp's replicated VMs match the VMs the source site reports for that vApp,
     * then always continues into validateReplications on every path.
     */
    public RecoveryPlanValidationResult validateAllVmsOfVappAreReplicated(
        JobExecution<RecoveryPlanValidationResult> jobExecution, Set<String> vmReplicationIds,
        RecoveryPlanValidationResult recoveryPlanValidationResult) {
        // V2C replications are dropped from the vApp check, but the unfiltered vmReplicationIds
        // are still passed on to replication validation.
        List<VmReplication> vmReplications = vmReplicationRepo
            .findAllByIds(vmReplicationIds, currentOwner(), securityHolder.isAdmin())
            .stream().filter(vmR -> !isV2CReplication(vmR)).collect(Collectors.toList());

        // Groups by source site and then by vApp id, so each inner list is the expected VM set of
        // one vApp and is never empty.
        Map<String, Map<String, List<VmReplication>>> siteToVappIdToVmIds = vmReplications.stream()
            .collect(Collectors.groupingBy(vmR -> vmR.sourceInfo.site,
                Collectors.groupingBy(vmR -> vmR.sourceInfo.vappId)));

        // One refresh job per site, asking for the settings of all vApp ids grouped under that
        // site.
        List<Job<VappSettingsResponse>> jobs = siteToVappIdToVmIds.entrySet().stream()
            .map(e -> jobFactory.mkVappSettingsRefreshJob(e.getKey(),
                new PeerVappSettingsRefreshSpec(e.getValue().keySet(), Map.of())))
            .collect(Collectors.toList());

        // There are no jobs when every replication found was V2C or none was returned, and in that
        // case replication validation runs directly.
        if (jobs.isEmpty()) {
            return validateReplications(jobExecution, vmReplicationIds, recoveryPlanValidationResult);
        }

        // Fork spans the progress range from now up to 60. The first callback handles failed
        // refresh jobs, and the second receives the settings responses of the jobs that succeeded.
        return fork(jobExecution, jobExecution.getProgress(), 60.0, jobs,
            (je, succeeded, failed) -> {
                log.warn(
                    "Failed to collect vapp settings from {} sites and succeeded for {}",
                    failed.size(), succeeded.size());
                // Instead of comparing VMs, this resumes the execution with a single incomplete
                // VAPP_ALL_VMS warning merged in, so replication validation still runs.
                jobEngine.resume(jobExecution, unused -> validateReplications(jobExecution, vmReplicationIds,
                        populateValidationResults(Set.of(
                                incompleteValidationWarning(ValidationResult.ValidationType.VAPP_ALL_VMS)),
                            recoveryPlanValidationResult)));
            },
            vappSettingsResponses -> {
                Set<ValidationResult> results = new HashSet<>();
                try {
                    // Null responses are skipped. Each response's sourceSettings is treated as the
                    // settings for one site.
                    vappSettingsResponses.stream().filter(Objects::nonNull)
                        .map(vappSettingsResponse -> vappSettingsResponse.sourceSettings)
                        .forEach(vappSettings -> {
                            if (CollectionUtil.hasElements(vappSettings)) {
                                // Only the first setting's site is used to pick the expected
                                // groups, so all settings in one response are taken to belong to
                                // the same site.
                                String site = vappSettings.stream().findFirst().get().site;
                                // Collectors.toMap throws IllegalStateException on a duplicate
                                // vappId, and the catch below turns that into an incomplete
                                // warning.
                                Map<String, Set<String>> vcdVappIdToVmIds =
                                    vappSettings.stream()
                                        .collect(Collectors.toMap(
                                            vappSetting -> vappSetting.vappId,
                                            vappSetting -> vappSetting.vmDescriptors.stream()
                                                .map(vmD -> vmD.vmId)
                                                .collect(Collectors.toSet())));

                                (siteToVappIdToVmIds.get(site)).forEach((vappId, vmRepls) -> {
                                    Set<String> expectedVmIds =
                                        vmRepls.stream().map(vm -> vm.vmId).collect(
                                            Collectors.toSet());
                                    // A vApp missing from the site's response gives null here,
                                    // which leads to a WARN below.
                                    Set<String> actualVcdVmIds = vcdVappIdToVmIds.get(vappId);
                                    // Every VM in the group shares this vApp replication id, so
                                    // the first entry stands for the group.
                                    String vappReplicationId = vmRepls.get(0).vappReplicationId;

                                    // Needs the same size and full containment. Expected {vm1,vm2}
                                    // against actual {vm1,vm2,vm3} differ in size, so the result
                                    // is a WARN.
                                    if (actualVcdVmIds != null &&
                                        expectedVmIds.size() == actualVcdVmIds.size() &&
                                        expectedVmIds.containsAll(actualVcdVmIds)) {
                                        results.add(new ValidationResult(
                                            System.currentTimeMillis(),
                                            String.valueOf(ValidationResult.Result.SUCCESS),
                                            Collections.emptySet(),
                                            String.valueOf(
                                                ValidationResult.ValidationType.VAPP_ALL_VMS),
                                            vappReplicationId));
                                    } else {
                                        results.add(new ValidationResult(
                                            System.currentTimeMillis(),
                                            String.valueOf(ValidationResult.Result.WARN),
                                            Set.of(new ApiError(
                                                new NotAllVmsAreReplicatedInVappException(
                                                    vappReplicationId), null)),
                                            String.valueOf(
                                                ValidationResult.ValidationType.VAPP_ALL_VMS),
                                            vappReplicationId));
                                    }
                                });
                            } else {
                                // Empty or null settings for a response cannot be compared, so the
                                // result is an incomplete warning with a null resource id.
                                results.add(incompleteValidationWarning(
                                    ValidationResult.ValidationType.VAPP_ALL_VMS));
                            }
                        });
                } catch (Exception e) {
                    // Any exception, for example a site missing from the grouping map or a
                    // duplicate vApp id, adds one incomplete warning while keeping the results
                    // gathered before it.
                    results.add(incompleteValidationWarning(
                        ValidationResult.ValidationType.VAPP_ALL_VMS));
                }

                return validateReplications(jobExecution, vmReplicationIds,
                    populateValidationResults(results, recoveryPlanValidationResult));
            });
    }

    /**
     * Collapses the ids into a set of strings, so a VM replication listed under both a step and a
     * vApp is counted once.
     */
    protected Set<String> aggregateVmReplicationIds(List<RecoveryStepInfo> steps,
        Set<RecoveryStepVappVmReplications> stepsToVappReplications) {
        return collectValidationResources(steps, stepsToVappReplications).stream()
            .filter(r -> String.valueOf(ValidationResource.ResouceType.VM_REPLICATION)
                .equals(r.validationResourceType))
            .map(r -> r.validationResourceId).collect(Collectors.toSet());
    }

    /**
     * Wraps the results with an empty resource set so that merge adds only results.
     */
    protected RecoveryPlanValidationResult populateValidationResults(Set<ValidationResult> replicationValidationResults,
        RecoveryPlanValidationResult recoveryPlanValidationResult) {
        return recoveryPlanValidationResult.merge(new RecoveryPlanValidationResult(Collections.emptySet(),replicationValidationResults));
    }

    protected Set<ValidationResource> collectValidationResources(
        List<RecoveryStepInfo> steps, Set<RecoveryStepVappVmReplications> stepToVappVmReplications) {


        // From the steps, only replications whose resourceType is "VM" are kept, each with its
        // step id as parent.
        Set<ValidationResource> validationResources = steps.stream()
            .map(step -> step.replications.stream()
                .filter(r -> "VM".equals(r.resourceType))
                .map(r -> new ValidationResource(r.replicationId,
                    String.valueOf(ValidationResource.ResouceType.VM_REPLICATION),
                    r.resourceName,
                    step.id.toString()))
                .collect(Collectors.toSet()))
            .flatMap(Set::stream)
            .collect(Collectors.toSet());

        // VMs inside vApp replications take the vApp replication id as parent, not the step id.
        validationResources.addAll(
            stepToVappVmReplications.stream().map(step -> step.vmReplications.stream()
                .map(r -> new ValidationResource(r.replicationId,
                    String.valueOf(ValidationResource.ResouceType.VM_REPLICATION),
                    r.vmName, step.vappReplication.replicationId))
                .collect(Collectors.toSet()))
                .flatMap(Set::stream)
                .collect(Collectors.toSet())
        );

        // Each vApp replication itself becomes a resource with its step id as parent.
        validationResources.addAll(
            stepToVappVmReplications.stream()
                .map(step -> new ValidationResource(step.vappReplication.replicationId,
                    String.valueOf(ValidationResource.ResouceType.VAPP_REPLICATION),
                    step.vappReplication.vappName, step.stepId.toString()))
                .collect(Collectors.toSet())
        );

        return validationResources;
    }

    protected boolean isV2CReplication(VmReplication vmReplication) {
        return VmReplication.ReplicationType.V2C.equals(vmReplication.type);
    }

    /**
     * Stamps the warning with the current time, and resourceId may be null.
     */
    protected ValidationResult validationWarn(ValidationResult.ValidationType validationType, String resourceId,
        Set<ApiError> errors) {
        return new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.WARN),
            errors, String.valueOf(validationType), resourceId);
    }

    /**
     * Uses a null resource id, so the warning is not tied to any single vApp.
     */
    protected ValidationResult incompleteValidationWarning(ValidationResult.ValidationType validationType) {
        return validationWarn(validationType, null,
            Set.of(new ApiError(new IncompleteValidationException(), null)));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The workflow type is "validate" joined with the recovery type's jobType, and it is keyed
        // by the plan id.
        return new WorkflowInfo("validate" + recoveryType.jobType, "recoveryPlan",
            recoveryPlanId.toString());
    }
}
