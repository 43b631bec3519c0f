package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionStepRepository;

/**
 * Repository for plan step runs; all queries come from the shared base interface.
 */
public interface ManagerRecoveryPlanExecutionStepRepository extends RecoveryPlanExecutionStepRepository<ManagerRecoveryPlanExecutionStepEntity> {
}
