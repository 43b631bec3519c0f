/*
 * Binds the generic report repository to CloudRecoveryPlanExecutionReportEntity without adding
 * queries.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionReportRepository;

public interface CloudRecoveryPlanExecutionReportRepository
        extends RecoveryPlanExecutionReportRepository<CloudRecoveryPlanExecutionReportEntity> {
}
