/*
 * Reuses the recovery-plan failover job for a planned migration. Only the operation, the recovery
 * type, the per-replication child job and the workflow name change. Everything else, including the
 * settings passed to the constructor, is handled by RecoveryPlanFailoverJob.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.api.replication.ReplicationInfo;

import java.util.UUID;

public class RecoveryPlanPlannedMigrationJob extends RecoveryPlanFailoverJob {

    public RecoveryPlanPlannedMigrationJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings migrateSettings) {
        super(recoveryPlanId, stepOnPrompt, executionId, migrateSettings);
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.MIGRATE;
    }

    /**
     * Replaces the recovery type inherited from the failover job with MIGRATE.
     */
    @Override
    protected RecoveryType getRecoveryType() {
        return RecoveryType.MIGRATE;
    }

    @Override
    protected Job<RecoveryInfo> prepareJob(ReplicationInfo replication) {
        // Uses failoverPlacement from the replication's recovery settings, the same field a
        // failover reads, and asks for CONSOLIDATE snapshot handling, where the test failover job
        // uses DO_NOTHING.
        MigrationSettings migrationSettings = new MigrationSettings(
                true,
                getRecoverySettings(replication).failoverPlacement,
                SnapshotOptions.CONSOLIDATE,
                null
        );

        return jobFactory.mkPlannedMigrationJob(replication, migrationSettings);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("migrate", "recoveryPlan", recoveryPlanId.toString());
    }
}
