/*
 * Resets a recovery plan after a failover test. For each VM replication and each vApp replication
 * it builds a cleanup job from jobFactory, and it puts steps and the plan back to NOT_STARTED
 * instead of marking them complete. The inherited recovery-plan flow drives the steps and calls
 * the hooks defined here. Each new instance gets a random execution id and no prompt step.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.recoveryplan.job.RecoveryPlanBaseJob;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Cleanup failover test job.
 */
public class RecoveryPlanCleanupFailoverTestJob extends CloudRecoveryPlanBaseJob {

    public RecoveryPlanCleanupFailoverTestJob(UUID recoveryPlanId) {
        // Passes null for the prompt step and a fresh random execution id, so each constructed
        // cleanup job counts as a separate execution.
        super(recoveryPlanId, null, UUID.randomUUID());
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.CLEANUP;
    }

    @Override
    protected List<Job<?>> prepareVmReplicationJobs(Set<String> vmReplicationIds,
                                                    Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // Each VM cleanup job is passed through vmJobConverter, so the converter wraps every
        // single-VM job this method produces.
        return vmReplicationIds.stream()
                .map(id -> jobFactory.mkVmCleanupFailoverTestJob(id))
                .map(vmJobConverter)
                .collect(Collectors.toList());
    }

    @Override
    protected List<Job<?>> prepareVappReplicationJobs(Set<String> vappReplicationIds,
                                                      Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // vApp jobs are not converted themselves; the converter goes to the vApp job factory,
        // which applies it to the VM jobs inside each vApp.
        return vappReplicationIds.stream()
                .map(id -> jobFactory.mkVappCleanupFailoverTestJob(id, vmJobConverter))
                .collect(Collectors.toList());
    }

    /**
     * Cleanup does not wait on delay steps; it moves straight on to the next step.
     */
    protected RecoveryPlanInfo handleDelay(JobExecution<RecoveryPlanInfo> jobExecution, RecoveryPlanBaseJob.ExecutedStep currentStep) {
        return this.goToNextStep(jobExecution, currentStep);
    }

    protected void updateStepState(RecoveryStepInfo step) {
        // Each step goes back to NOT_STARTED instead of a completed state.
        planRepo.updateStepState(step.id, RecoveryPlanState.NOT_STARTED);
    }

    protected RecoveryPlanInfo updatePlanExecutionInfo() {
        // Returns the plan info that the repository gives back after setting the whole plan to
        // NOT_STARTED.
        return planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.NOT_STARTED);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTestCleanup", "recoveryPlan", recoveryPlanId.toString());
    }
}
