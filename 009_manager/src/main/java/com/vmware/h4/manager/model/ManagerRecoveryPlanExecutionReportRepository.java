/*
 * Spring Data repository for execution reports, with only the queries of the shared base
 * interface.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionReportRepository;

public interface ManagerRecoveryPlanExecutionReportRepository extends RecoveryPlanExecutionReportRepository<ManagerRecoveryPlanExecutionReportEntity> {
}
