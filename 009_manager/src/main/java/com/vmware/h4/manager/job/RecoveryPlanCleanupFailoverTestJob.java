/*
 * Cleans up a recovery plan's failover test: the recovery plan base job drives the steps, and each
 * replication gets a cleanup-failover-test job from the factory. Unlike the failover job, this one
 * resets state: each processed step is set to NOT_STARTED, and the plan's execution info is set to
 * NOT_STARTED as well. Delays configured between steps are not applied.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.recoveryplan.job.RecoveryPlanBaseJob;

import java.util.UUID;

public class RecoveryPlanCleanupFailoverTestJob extends ManagerRecoveryPlanBaseJob<Void> {

    public RecoveryPlanCleanupFailoverTestJob(UUID recoveryPlanId) {
        // No step-on-prompt is given, and every cleanup run gets a fresh random execution id.
        super(recoveryPlanId, null, UUID.randomUUID());
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.CLEANUP;
    }

    @Override
    protected Job<Void> prepareJob(ReplicationInfo replication) {
        return jobFactory.mkCleanupFailoverTestJob(replication);
    }

    /**
     * Instead of waiting out a step's delay, the job moves straight to the next step.
     */
    @Override
    protected RecoveryPlanInfo handleDelay(JobExecution<RecoveryPlanInfo> jobExecution, RecoveryPlanBaseJob.ExecutedStep currentStep) {
        return goToNextStep(jobExecution, currentStep);
    }

    @Override
    protected void updateStepState(RecoveryStepInfo step) {
        planRepo.updateStepState(step.id, RecoveryPlanState.NOT_STARTED);
    }

    @Override
    protected RecoveryPlanInfo updatePlanExecutionInfo() {
        // The plan-level state is reset to NOT_STARTED, matching the per-step reset above.
        return planRepo.updatePlanExecutionInfo(recoveryPlanId, RecoveryPlanState.NOT_STARTED);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTestCleanup", "recoveryPlan", recoveryPlanId.toString());
    }
}
