/*
 * Builds, stores, reads and queries recovery plan execution reports by delegating to a report
 * repository, and purges old reports on a daily schedule. Once the Spring context is refreshed,
 * init hands a purge task to the executor that the subclass supplies through scheduler(). The
 * purge works out a cutoff date from the configured retention in days. Query calls add the current
 * principal and admin flag from the security holder, so the repository can limit results by owner.
 */
package com.vmware.h4.recoveryplan;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionReport;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryPlanExecutionInfo;
import com.vmware.h4.common.security.H4SecurityHolder;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class RecoveryPlanExecutionReportService<PER extends BaseRecoveryPlanExecutionReport> {

   private static final Logger log = LoggerFactory.getLogger(RecoveryPlanExecutionReportService.class);

   @Autowired
   protected RecoveryPlanExecutionReportRepoBase<?, ?, ?, ?, PER> reportRepo;

   @Autowired
   protected H4SecurityHolder securityHolder;

   /**
    * Retention window in days, 90 when the property is not set; deleteOutdatedReports turns it
    * into the cutoff date.
    */
   @Value("${rp.report.retention.days:90}")
   protected int reportRetentionDays;

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // The first purge runs right away, and each later one starts one day after the previous run
      // ends.
      scheduler().scheduleWithFixedDelay(this::deleteOutdatedReportsSafely, 0, 1, TimeUnit.DAYS);
   }

   /**
    * A ScheduledExecutorService stops all later runs of a periodic task once it throws, so
    * failures are logged here to keep the daily purge alive.
    */
   private void deleteOutdatedReportsSafely() {
      try {
         deleteOutdatedReports();
      } catch (RuntimeException e) {
         log.warn("Failed to delete outdated recovery plan execution reports", e);
      }
   }

   protected abstract ScheduledExecutorService scheduler();

   /**
    * The same report instance that was saved under the execution id is returned to the caller.
    */
   public PER buildAndStoreReport(UUID executionId) {
      PER report = reportRepo.buildReport(executionId);
      reportRepo.saveReport(executionId, report);
      return report;
   }

   public PER getRecoveryPlanExecutionReport(UUID recoveryPlanId, UUID executionReportId) {
      return reportRepo.getExecutionReport(recoveryPlanId, executionReportId);
   }

   public QueryResult<RecoveryPlanExecutionInfo> queryRecoveryPlanExecutions(UUID recoveryPlanId,
                                                                             RecoveryPlanExecutionReportQuery query) {
      return reportRepo.queryRecoveryPlanExecutions(recoveryPlanId, query, securityHolder.getPrincipal(),
         securityHolder.isAdmin());
   }

   public void generateAndSaveReportsBulk() {
      reportRepo.generateAndSaveReportsBulk();
   }

   protected void deleteOutdatedReports() {
      Date currentTime = new Date(System.currentTimeMillis());
      // With the default 90, a run at time T deletes reports dated before T minus 90 days.
      Date endDate = DateUtils.addDays(currentTime, -reportRetentionDays);
      reportRepo.deleteOutdatedReports(endDate);
   }
}
