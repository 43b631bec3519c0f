/*
 * Runs a test failover of a recovery plan, with an optional plan validation first. When validation
 * is on, execute starts a validation child job and reaches the inherited plan execution only
 * through the failOnValidationError callback; otherwise it calls the inherited execution directly.
 * prepareJob turns one replication into a failover test job, and it gets its placement through
 * getRecoverySettings. That method throws when a replication has no test placement, so the problem
 * appears before that replication's test job is built.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.MissingRecoverySettingsException;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;

import java.util.UUID;

public class RecoveryPlanFailoverTestJob extends ManagerRecoveryPlanBaseJob<RecoveryInfo> {

    /**
     * Only the validate flag of these plan-level settings is read here. The FailoverTestSettings
     * local in prepareJob has the same name and shadows this field inside that method.
     */
    protected final RecoveryPlanFailoverSettings testSettings;

    public RecoveryPlanFailoverTestJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings testSettings) {
        super(recoveryPlanId, stepOnPrompt, executionId);
        this.testSettings = testSettings;
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.TEST;
    }

    @Override
    public RecoveryPlanInfo execute(JobExecution<RecoveryPlanInfo> jobExecution) {
        // With validation on, the recovery type passed is TEST_FAILOVER and the inherited execute
        // is wrapped as a continuation, so the plan itself runs only from inside the validation
        // callback.
        if (testSettings.validate) {
            return childJob(
                    jobFactory.mkRecoveryPlanValidationJob(recoveryPlanId, RecoveryType.TEST_FAILOVER),
                    jobExecution,
                    0,
                    2,
                    validationResult -> failOnValidationError(
                            validationResult, () -> super.execute(jobExecution)),
                    jobEngine);
        } else {
            return super.execute(jobExecution);
        }
    }

    @Override
    protected Job<RecoveryInfo> prepareJob(ReplicationInfo replication) {
        // Every replication gets the same fixed flags, a null in both nullable slots and
        // SnapshotOptions.DO_NOTHING. Only the test placement varies, and it is taken from the
        // replication's recovery settings.
        FailoverTestSettings testSettings = new FailoverTestSettings(
                true,
                false,
                getRecoverySettings(replication).testPlacement,
                null,
                SnapshotOptions.DO_NOTHING,
                null
        );

        return jobFactory.mkFailoverTestJob(replication, testSettings);
    }


    @Override
    protected RecoverySettings getRecoverySettings(ReplicationInfo replication) {
        // Adds a check on top of the inherited lookup: a null testPlacement throws
        // MissingRecoverySettingsException with the replication id and VM name. Callers such as
        // prepareJob can then read testPlacement without their own null check.
        RecoverySettings recoverySettings = super.getRecoverySettings(replication);

        if (recoverySettings.testPlacement == null) {
            throw new MissingRecoverySettingsException(replication.id, replication.vmName);
        }
        return recoverySettings;
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTest", "recoveryPlan", recoveryPlanId.toString());
    }
}
