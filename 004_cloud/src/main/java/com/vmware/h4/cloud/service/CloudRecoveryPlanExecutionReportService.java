/*
 * Uses the generic recovery plan execution report service for cloud reports, giving it the
 * scheduler bean qualified as c4Scheduler.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.recoveryplan.report.CloudRecoveryPlanExecutionReport;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionReportService;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CloudRecoveryPlanExecutionReportService extends RecoveryPlanExecutionReportService<CloudRecoveryPlanExecutionReport> {

    /**
     * The qualifier picks this named executor when more than one ScheduledExecutorService bean
     * exists.
     */
    @Autowired
    @Qualifier("c4Scheduler")
    private ScheduledExecutorService c4Scheduler;

    @Override
    protected ScheduledExecutorService scheduler() {
        return c4Scheduler;
    }

}
