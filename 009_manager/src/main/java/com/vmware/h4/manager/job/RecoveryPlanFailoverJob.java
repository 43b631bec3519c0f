/*
 * Fails over every replication in a recovery plan, optionally after validating the plan first. The
 * recovery plan base job drives the steps. This class supplies the FAILOVER operation, builds a
 * failover job for each replication from that replication's recovery settings, and marks each
 * finished step COMPLETE. A replication whose recovery settings have no failover placement stops
 * the run with an exception.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.MissingRecoverySettingsException;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;

import java.util.UUID;

/**
 * The type argument RecoveryInfo is the result type of the per-replication failover jobs, while
 * execute itself returns RecoveryPlanInfo.
 */
public class RecoveryPlanFailoverJob extends ManagerRecoveryPlanBaseJob<RecoveryInfo> {

    protected final RecoveryPlanFailoverSettings failoverSettings;

    public RecoveryPlanFailoverJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings failoverSettings) {
        super(recoveryPlanId, stepOnPrompt, executionId);
        this.failoverSettings = failoverSettings;
    }

    @Override
    public RecoveryPlanInfo execute(JobExecution<RecoveryPlanInfo> jobExecution) {
        // When validate is set, the validation job runs first as a child job, and super.execute
        // starts the failover only after failOnValidationError accepts its result; otherwise the
        // failover starts at once.
        if (failoverSettings.validate) {
            return childJob(
                    jobFactory.mkRecoveryPlanValidationJob(recoveryPlanId, getRecoveryType()),
                    jobExecution,
                    0, 2,
                    validationResult -> failOnValidationError(validationResult, () -> super.execute(jobExecution)),
                    jobEngine);
        }
        return super.execute(jobExecution);
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.FAILOVER;
    }

    /**
     * This method is protected and not final, so a subclass can validate for another recovery type
     * while reusing this flow.
     */
    protected RecoveryType getRecoveryType() {
        return RecoveryType.FAILOVER;
    }

    @Override
    protected Job<RecoveryInfo> prepareJob(ReplicationInfo replication) {
        // Only failoverPlacement is taken from the plan's settings; the snapshot option is
        // DO_NOTHING, and the other arguments are fixed at true or null as written.
        final FailoverSettings repFailoverSettings = new FailoverSettings(true,
                getRecoverySettings(replication).failoverPlacement, null,
                SnapshotOptions.DO_NOTHING,
                null);
        return jobFactory.mkFailoverJob(replication, repFailoverSettings, true, false);
    }

    @Override
    protected RecoverySettings getRecoverySettings(ReplicationInfo replication) {
        RecoverySettings recoverySettings = super.getRecoverySettings(replication);
        // A null placement throws with the replication id and VM name, and because prepareJob
        // calls this method, that replication's job is never built.
        if (recoverySettings.failoverPlacement == null) {
            throw new MissingRecoverySettingsException(replication.id, replication.vmName);
        }
        return recoverySettings;
    }

    @Override
    protected void updateStepState(RecoveryStepInfo step) {
        // Finished steps are set to COMPLETE with the extra true flag passed to the repo.
        planRepo.updateStepState(step.id, RecoveryPlanState.COMPLETE, true);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failover", "recoveryPlan", recoveryPlanId.toString());
    }
}
