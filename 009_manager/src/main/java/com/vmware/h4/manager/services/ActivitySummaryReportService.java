/*
 * Builds an activity summary of replications for a time window and can email it weekly.
 * getActivitySummaryDataInt loads the replication tasks in the window, the active replications for
 * the given IDs and the deleted replications found through "stop" tasks. From these it derives the
 * protection counts, the migration counts and the total traffic. Calls that users trigger post a
 * report event whether they succeed or fail. When the runtime is V2V and provider settings enable
 * it, init schedules a weekly job that rebuilds the same data for all replications and emails it
 * as plain text; activitySummaryPoller holds the current schedule so it can be cancelled and
 * replaced.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.report.BaseReportService;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.exceptions.HistoricDataNotAvailableException;
import com.vmware.h4.manager.api.replication.DeletedReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.report.ActivitySummaryData;
import com.vmware.h4.manager.api.report.MigrationSummaryData;
import com.vmware.h4.manager.api.report.ProtectionSummaryData;
import com.vmware.h4.manager.api.report.ResourceConsumptionData;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.EmailEventsSender;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.event.NotificationConfigService;
import com.vmware.h4.manager.repo.DeletedReplicationRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.task.rest.api.spaf.TaskQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivitySummaryReportService extends BaseReportService {

    private static final Logger log = LoggerFactory.getLogger(ActivitySummaryReportService.class);
    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS.z");
    public static final String ENDLINE = "\n";

    @Autowired
    protected ReplicationRepo replicationRepo;

    @Autowired
    protected DeletedReplicationRepo deletedReplicationRepo;

    @Autowired
    protected TaskRepo taskRepo;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ReplicationService replicationService;

    @Autowired
    protected EmailEventsSender emailEventsSender;

    @Autowired
    protected NotificationConfigService notificationConfigService;

    @Qualifier("eventScheduler")
    @Autowired
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected ManagementEventsService eventsService;

    /**
     * Handle to the weekly email job; null until the first schedule. It is volatile so a cancel
     * issued from another thread sees the latest future.
     */
    protected volatile ScheduledFuture<?> activitySummaryPoller = null;

    /**
     * Marks the call as user triggered, so a report event is posted for both the success and the
     * failure paths.
     */
    public ActivitySummaryData getActivitySummaryData(List<String> replicationIds, Optional<Long> periodStart,
                                                      Optional<Long> periodEnd) {
        return getActivitySummaryDataInt(replicationIds, periodStart, periodEnd, true);
    }

    /**
     * The window is resolved by base-class helpers before the try block. Any exception thrown from
     * validation onward is posted as a failed report event (user calls only) and then rethrown
     * unchanged. Scheduled emails pass false and post no event.
     */
    public ActivitySummaryData getActivitySummaryDataInt(List<String> replicationIds, Optional<Long> periodStart,
                                                       Optional<Long> periodEnd, boolean userTriggered) {
        long resolvedStart = startOrAWeekAgo(periodStart);
        long resolvedEnd = end(periodEnd);
        try {
            validateInterval(resolvedStart, resolvedEnd);
            log.debug("Getting activity summary data for period {} - {}",
                    new Date(resolvedStart), new Date(resolvedEnd));

            // Only replication tasks that started after the window start and ended before the
            // window end are matched, newest first.
            TaskQuery query = new TaskQuery()
                    .withStartTimeAfter(resolvedStart)
                    .withEndTimeBefore(resolvedEnd)
                    .withResourceTypes(Collections.singletonList("replication"))
                    .sortByStartTime(SortingInfo.Direction.DESC);

            List<Task<?>> tasks;
            // The task lookup runs inside a SystemSession, which try-with-resources closes even if
            // the lookup throws. The caller's principal and admin flag are still passed from the
            // security holder.
            try (SystemSession session = new SystemSession()) {
                tasks = taskRepo.findAllTasksWithReplicationIds(securityHolder.getPrincipal(),
                        securityHolder.isAdmin(),
                        query, replicationIds,
                        false);
            }

            // Active replications come from the requested IDs, while deleted ones come from "stop"
            // tasks in the window, so a deleted replication appears only if its stop task falls
            // inside the period.
            List<ReplicationInfo> activeReplications = replicationRepo.allReplicationsWithStatesAndIds(replicationIds);
            List<DeletedReplicationInfo> deletedReplications = getDeletedReplications(tasks);
            ResourceConsumptionData dataSummary = prepareDataSummary(activeReplications, deletedReplications,
                    resolvedStart, resolvedEnd);
            MigrationSummaryData migrationSummary = prepareMigrationsSummary(tasks, activeReplications, deletedReplications);
            ProtectionSummaryData protectionSummary = prepareProtectionsSummary(tasks, activeReplications, deletedReplications);
            if (userTriggered) {
                // The event is built lazily by the supplier; the null error marks success.
                eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.activitySummaryReport, resolvedStart, resolvedEnd, null));
            }
            return new ActivitySummaryData(runtimeConfig.localSite(), resolvedStart, resolvedEnd,
                    System.currentTimeMillis(), protectionSummary, dataSummary, migrationSummary);
        } catch (Exception e) {
            if (userTriggered) {
                eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.activitySummaryReport, resolvedStart, resolvedEnd, e));
            }
            throw e;
        }
    }

    private MigrationSummaryData prepareMigrationsSummary(List<Task<?>> tasks,
                                                          List<ReplicationInfo> activeReplications,
                                                          List<DeletedReplicationInfo> deletedReplications) {
        // Merges both lists into one stream of untyped elements, so instanceof picks the right
        // migration flag. Non-migrations map to null and are filtered out, leaving a set of
        // migration IDs.
        Set<String> migrationIds = Stream.of(activeReplications, deletedReplications)
                .flatMap(Collection::stream)
                .map(m -> {
                    if (m instanceof ReplicationInfo) {
                        return ((ReplicationInfo) m).settings.isMigration ? ((ReplicationInfo) m).id : null;
                    } else {
                        return ((DeletedReplicationInfo) m).isMigration ? ((DeletedReplicationInfo) m).id : null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // New migrations are successful "start" tasks with a non-null result; the result is cast
        // to ReplicationInfo to read its migration flag.
        long newMigrationsCount = tasks.stream()
                .filter(t -> "start".equalsIgnoreCase(t.workflowInfo.type))
                .filter(Task::isSucceeded)
                .filter(t -> t.getResult() != null)
                .filter(t -> ((ReplicationInfo) t.getResult()).settings.isMigration)
                .count();
        long deletedMigrationsCount = deletedReplications.stream().filter(repl -> repl.isMigration).count();
        // A "migrate" task counts only if its resource ID is a known migration, so tasks for
        // replications outside both lists are ignored.
        long migratedCount = tasks.stream()
                .filter(t -> "migrate".equalsIgnoreCase(t.workflowInfo.type))
                .filter(t -> migrationIds.contains(t.workflowInfo.resourceId))
                .filter(Task::isSucceeded)
                .count();
        long activeMigrationsCount = activeReplications.stream()
                .filter(r -> r.settings.isMigration)
                .count();
        return new MigrationSummaryData(newMigrationsCount, deletedMigrationsCount, migratedCount, activeMigrationsCount);
    }

    private ProtectionSummaryData prepareProtectionsSummary(List<Task<?>> tasks,
                                                            List<ReplicationInfo> activeReplications,
                                                            List<DeletedReplicationInfo> deletedReplications) {
        // Mirror of the migration ID set: it keeps only non-migration (protection) IDs from the
        // active and deleted lists.
        Set<String> protectionIds = Stream.of(activeReplications, deletedReplications)
                .flatMap(Collection::stream)
                .map(m -> {
                    if (m instanceof ReplicationInfo) {
                        return !((ReplicationInfo) m).settings.isMigration ? ((ReplicationInfo) m).id : null;
                    } else {
                        return !((DeletedReplicationInfo) m).isMigration ? ((DeletedReplicationInfo) m).id : null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        long newProtectionsCount = tasks.stream()
                .filter(t -> "start".equalsIgnoreCase(t.workflowInfo.type))
                .filter(Task::isSucceeded)
                .filter(t -> t.getResult() != null)
                .filter(t -> !((ReplicationInfo) t.getResult()).settings.isMigration)
                .count();
        long deletedProtectionsCount = deletedReplications.stream().filter(repl -> !repl.isMigration).count();
        long testFailoverCount = tasks.stream()
                .filter(t -> "failoverTest".equalsIgnoreCase(t.workflowInfo.type))
                .filter(t -> protectionIds.contains(t.workflowInfo.resourceId))
                .filter(Task::isSucceeded)
                .count();
        long failoverTasksCount = tasks.stream()
                .filter(t -> "failover".equalsIgnoreCase(t.workflowInfo.type))
                .filter(t -> protectionIds.contains(t.workflowInfo.resourceId))
                .filter(Task::isSucceeded)
                .count();
        // Here "migrate" tasks are counted only for protection IDs. The migrated count in the
        // migration summary covers migration IDs, so a task lands in one summary or the other
        // according to which set holds its resource.
        long migrationsCount = tasks.stream()
                .filter(t -> "migrate".equalsIgnoreCase(t.workflowInfo.type))
                .filter(t -> protectionIds.contains(t.workflowInfo.resourceId))
                .filter(Task::isSucceeded)
                .count();
        long activeProtections = activeReplications.stream().filter(r -> !r.settings.isMigration).count();
        return new ProtectionSummaryData(newProtectionsCount, deletedProtectionsCount,
                testFailoverCount, failoverTasksCount, migrationsCount, activeProtections);
    }

    private ResourceConsumptionData prepareDataSummary(List<ReplicationInfo> activeReplications,
                                                       List<DeletedReplicationInfo> deletedReplications,
                                                       long periodStart, long periodEnd) {
        // The union set removes an ID that is in both lists, so traffic samples are fetched once
        // per replication.
        Set<String> allReplicationIds = new HashSet<>();
        allReplicationIds.addAll(activeReplications.stream().map(r -> r.id).collect(Collectors.toSet()));
        allReplicationIds.addAll(deletedReplications.stream().map(r -> r.id).collect(Collectors.toSet()));
        double totalDataTransferred = allReplicationIds.stream()
                .map(replId -> {
                    try {
                        // A replication with no historic data is logged and skipped through the
                        // null filter; any other exception propagates and fails the whole report.
                        try (SystemSession session = new SystemSession()) {
                            return replicationService.replicationTrafficSamples(replId, Optional.empty(),
                                    Optional.empty(), Optional.of(periodStart), Optional.of(periodEnd));
                        }
                    } catch (HistoricDataNotAvailableException e) {
                        log.warn(String.format("There is replication %s without any traffic samples", replId),e.getMessage());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .flatMap(dataPoints -> dataPoints.samples.stream())
                .filter(samples -> !Double.isNaN(samples.bytes))
                .mapToDouble(samples -> samples.bytes)
                .sum();
        // bytes to MB
        totalDataTransferred = Math.round(totalDataTransferred / (double) 1024 / (double) 1024);
        return new ResourceConsumptionData((long) totalDataTransferred);
    }

    /**
     * Every "stop" task in the window contributes its resource ID, and repeated stops repeat the
     * ID in the list handed to the repository.
     */
    private List<DeletedReplicationInfo> getDeletedReplications(List<Task<?>> tasks) {
        List<String> deletedReplicationIds = tasks.stream().filter(t -> "stop".equalsIgnoreCase(t.workflowInfo.type))
                .map(t -> t.workflowInfo.resourceId).collect(Collectors.toList());
        return deletedReplicationRepo.findByIds(deletedReplicationIds);
    }

    /**
     * Cancels any existing job before scheduling a new one. If the computed send time is already
     * past, the delay is negative and the first run starts immediately.
     */
    public void rescheduleReportPoller(long reportReceiveTime) {
        cancelActivitySummarySubscription();
        long reportScheduleSendTime = calculateReportSendTime(reportReceiveTime);
        long initialDelayTime = reportScheduleSendTime - System.currentTimeMillis();
        // repeat every week
        AtomicLong nextSendTime = new AtomicLong(reportScheduleSendTime);
        activitySummaryPoller = scheduler.scheduleWithFixedDelay(() -> {
            try {
                // getAndAdd hands this run its own send time and advances the counter by 604800000
                // ms (7 × 24 × 3600 × 1000) for the next run.
                sendReportByEmail(nextSendTime.getAndAdd(604800000L));
            } catch (Exception e) {
                log.error("Failed to send activity summary report", e);
            }
        }, initialDelayTime, 604800000L, TimeUnit.MILLISECONDS);
    }

    public void cancelActivitySummarySubscription() {
        if (activitySummaryPoller != null) {
            // false lets a report already being sent finish; the field keeps pointing to the
            // cancelled future.
            activitySummaryPoller.cancel(false);
        }
    }

    private void loadActivitySummaryPoller() {
        ActivitySummarySettings providerActivitySummarySettings = notificationConfigService.getProviderConfig().activitySummarySettings;
        // When the report is disabled, nothing is scheduled.
        if (providerActivitySummarySettings.activitySummaryEnabled) {
            rescheduleReportPoller(providerActivitySummarySettings.reportScheduleSendTime);
        }
    }

    private void sendReportByEmail(long reportReceiveTime) {
        // report covers the week before the send time
        long periodStart = reportReceiveTime - 604800000L;
        // Example: a send time S gives a report covering S-604800000..S.
        String plainTextReport = generatePlainTextActivitySummaryReport(periodStart, reportReceiveTime);
        emailEventsSender.reportEmail("Activity Summary", plainTextReport);
    }

    private String generatePlainTextActivitySummaryReport(long periodStart, long periodEnd) {
        // The ID list combines replications started before the period end with those deleted
        // within the period. The data call passes false, so scheduled reports post no report
        // event.
        List<String> replicationIds = getAllReplicationIds(periodStart, periodEnd);
        ActivitySummaryData activitySummaryData = getActivitySummaryDataInt(replicationIds, Optional.of(periodStart),
                Optional.of(periodEnd), false);
        String report = convertToPlainText(activitySummaryData);
        return report;
    }

    private List<String> getAllReplicationIds(long resolvedStart, long resolvedEnd) {
        List<String> activeReplicationIds = replicationRepo.getStartedReplicationIdsBefore(resolvedEnd);
        List<String> deletedReplications = deletedReplicationRepo.findWithinInterval(resolvedStart, resolvedEnd).stream()
                .map(r -> r.id)
                .collect(Collectors.toList());
        List<String> allReplicationIds = new ArrayList<>(activeReplicationIds);
        allReplicationIds.addAll(deletedReplications);
        return allReplicationIds;
    }

    private String convertToPlainText(ActivitySummaryData activitySummaryData) {
        StringBuilder sb = new StringBuilder();
        sb.append("Site: " + activitySummaryData.site).append(ENDLINE);
        sb.append("From: " + FORMATTER.format(new Date(activitySummaryData.start))).append(ENDLINE);
        sb.append("To: " + FORMATTER.format(new Date(activitySummaryData.end))).append(ENDLINE);
        // The generated-on stamp uses the current time at formatting, not the generation time
        // stored in the data.
        sb.append("Generated on:  " + FORMATTER.format(new Date(System.currentTimeMillis()))).append(ENDLINE);
        sb.append(ENDLINE).append("Protections Summary:").append(ENDLINE);
        sb.append("New protections " + activitySummaryData.protectionSummary.newProtections).append(ENDLINE);
        sb.append("Active protections " + activitySummaryData.protectionSummary.activeProtections).append(ENDLINE);
        sb.append("Deleted protections " + activitySummaryData.protectionSummary.deletedProtections).append(ENDLINE);
        sb.append("Test Failovers " + activitySummaryData.protectionSummary.tests).append(ENDLINE);
        sb.append("Failovers " + activitySummaryData.protectionSummary.failovers).append(ENDLINE);
        sb.append(ENDLINE).append("Migrations Summary:").append(ENDLINE);
        sb.append("New migrations " + activitySummaryData.migrationSummary.newMigrations).append(ENDLINE);
        sb.append("Active migrations " + activitySummaryData.migrationSummary.activeMigrations).append(ENDLINE);
        sb.append("Deleted migrations " + activitySummaryData.migrationSummary.deletedMigrations).append(ENDLINE);
        sb.append("Migrated " + activitySummaryData.migrationSummary.migrated).append(ENDLINE);
        // The total is already rounded to whole MB in prepareDataSummary.
        sb.append(ENDLINE).append("Total data transferred: " + activitySummaryData.dataSummary.totalDataTransferred + " MB");
        sb.append(ENDLINE).append(ENDLINE).append("The report contains information about incoming" +
                                                                                              " replications.");
        return sb.toString();
    }

    @PostConstruct
    public void init() {
        // Outside V2V runtimes no weekly report is ever scheduled at startup.
        if (!runtimeConfig.isV2V()) {
            return;
        }
        loadActivitySummaryPoller();
    }
}
