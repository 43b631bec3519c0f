package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionStepRepository;

/**
 * Adds nothing; binds the generic step repository to the cloud step entity.
 */
public interface CloudRecoveryPlanExecutionStepRepository
        extends RecoveryPlanExecutionStepRepository<CloudRecoveryPlanExecutionStepEntity> {
}
