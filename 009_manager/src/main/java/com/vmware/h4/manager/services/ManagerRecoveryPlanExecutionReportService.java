/*
 * Specializes the shared recovery-plan execution report service for manager reports. The
 * scheduler() override gives the base class the executor bean named h4Scheduler.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.manager.api.recoveryplan.report.ManagerRecoveryPlanExecutionReport;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionReportService;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ManagerRecoveryPlanExecutionReportService
		extends RecoveryPlanExecutionReportService<ManagerRecoveryPlanExecutionReport> {

	@Autowired
	@Qualifier("h4Scheduler")
	private ScheduledExecutorService h4Scheduler;

	@Override
	protected ScheduledExecutorService scheduler() {
		return h4Scheduler;
	}
}
