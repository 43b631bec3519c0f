/*
 * Spring Data repository for recovery plans, adding nothing to the shared base.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanRepository;

public interface ManagerRecoveryPlanRepository extends RecoveryPlanRepository<ManagerRecoveryPlanEntity> {

}
