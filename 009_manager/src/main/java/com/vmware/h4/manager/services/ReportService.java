/*
 * Serves RPO compliance reports from stored violation periods and prunes old violation history on
 * a schedule. getRpoComplianceData resolves the requested interval, queries the repository for the
 * selected replications or for all of them, and posts a report event on success or failure. After
 * the context refresh, initialize parses the cleanup interval and retention properties and stores
 * the retention in milliseconds. It then schedules cleanupOldHistory, which reads that stored
 * value.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.report.BaseReportService;
import com.vmware.h4.manager.api.report.RpoComplianceData;
import com.vmware.h4.manager.api.report.RpoViolationPeriodInfo;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.repo.RpoViolationPeriodRepo;
import com.vmware.rest.client.util.CollectionUtil;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ReportService extends BaseReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportService.class);

    /**
     * Both properties are kept as strings and parsed in initialize, so a malformed value falls
     * back to the hard-coded default with an error log instead of failing startup.
     */
    @Value("${rpo.violation.history.cleanup.interval:7200000}")
    protected String rpoViolationHistoryCleanupInterval;

    @Value("${rpo.violation.history.retention:60}")
    protected String rpoViolationHistoryRetentionDays;

    /**
     * Zero until initialize runs; cleanup is scheduled only from there, after this value is set.
     */
    protected long rpoViolationHistoryRetentionMillis;

    @Autowired
    protected RpoViolationPeriodRepo rpoViolationPeriodRepo;

    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected ManagementEventsService eventsService;

    public RpoComplianceData getRpoComplianceData(
      Set<String> replicationIds,
      Optional<Long> start,
      Optional<Long> end) {
        long resolvedStart = start(start);
        long resolvedEnd = end(end);
        try {
            // Validation sits inside the try, so an invalid interval also posts a failure event
            // before the exception is rethrown.
            validateInterval(resolvedStart, resolvedEnd);
            List<RpoViolationPeriodInfo> rpoViolationPeriods;
            // When the set of replication ids has no elements, the query covers every replication
            // in the interval.
            if (CollectionUtil.hasElements(replicationIds)) {
                log.debug("Listing RPO violation periods for replications {} in interval {} - {}",
                  replicationIds, new Date(resolvedStart), new Date(resolvedEnd));

                rpoViolationPeriods =
                  rpoViolationPeriodRepo.getRpoViolationPeriods(
                      replicationIds, resolvedStart, resolvedEnd);
            } else {
                log.debug("Listing RPO violation periods in interval {} - {}",
                  new Date(resolvedStart), new Date(resolvedEnd));

                rpoViolationPeriods =
                  rpoViolationPeriodRepo.getRpoViolationPeriods(resolvedStart, resolvedEnd);
            }

            log.debug("Found {} RPO violation periods", rpoViolationPeriods.size());
            // The event is built lazily through a supplier; a null error marks it as a successful
            // report.
            eventsService.postEvent(() -> eventsService.buildReportEvent(
              EventType.rpoComplianceReport, resolvedStart, resolvedEnd, null));

            return new RpoComplianceData(rpoViolationPeriods);
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildReportEvent(
              EventType.rpoComplianceReport, resolvedStart, resolvedEnd, e));
            throw e;
        }
    }

    protected void cleanupOldHistory() {
        log.info("Cleaning up old RPO violation history.");
        try {
            // The cutoff is now minus the retention, passed to the repository as epoch
            // milliseconds; with the default of 60 days it lies 5,184,000,000 ms in the past.
            Instant olderThanTimestamp = Instant.now().minusMillis(rpoViolationHistoryRetentionMillis);
            int cleaned = rpoViolationPeriodRepo.cleanupOldHistory(olderThanTimestamp.toEpochMilli());

            log.info("Cleaned up {} RPO violation records before {}", cleaned, olderThanTimestamp);
        } catch (Exception e) {
            // Errors are logged and swallowed so the fixed-delay schedule keeps running; a thrown
            // exception would stop all later runs.
            log.error("Unable to cleanup RPO violation history. Will try again later.", e);
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        long cleanupInterval = 7200000;
        int retentionDays = 60;

        try {
            cleanupInterval = Long.parseLong(rpoViolationHistoryCleanupInterval);
        } catch (Exception e) {
            log.error("Unable to parse property cleanupInterval. Using default.", e);
        }

        try {
            retentionDays = Integer.parseInt(rpoViolationHistoryRetentionDays);
        } catch (Exception e) {
            log.error("Unable to parse property retentionDays. Using default.", e);
        }

        // The long literal keeps the product out of int range: 60 days times 86,400,000 ms is
        // 5,184,000,000, above Integer.MAX_VALUE.
        rpoViolationHistoryRetentionMillis = retentionDays * 86400000L;
        // The first cleanup runs at once. Each later one starts one interval after the previous
        // one finishes; the default interval is 7,200,000 ms, two hours.
        scheduler.scheduleWithFixedDelay(
                this::cleanupOldHistory,
                0 /* start immediately */,
                cleanupInterval,
                TimeUnit.MILLISECONDS
        );
    }
}
