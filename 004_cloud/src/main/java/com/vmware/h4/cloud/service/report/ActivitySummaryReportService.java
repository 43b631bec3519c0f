/*
 * Produces activity summary reports, either on demand or as weekly emails per org and for the
 * provider. A report is built from active and deleted replication records grouped by org, and
 * their manager replication ids are sent to the manager for activity data over the period. At
 * startup, weekly email pollers are scheduled on the event scheduler from the stored notification
 * settings. They are kept in a map keyed by org name, with "System" for the provider, and
 * rescheduling first cancels the poller under the same key. Each poller renders the report to HTML
 * and hands it to the email sender.
 */
package com.vmware.h4.cloud.service.report;

import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.api.model.report.ActivitySummaryReport;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.events.NotificationConfigService;
import com.vmware.h4.cloud.events.VcdEmailEventsSender;
import com.vmware.h4.cloud.model.ActivitySummaryDetails;
import com.vmware.h4.cloud.repo.DeletedReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.report.BaseReportService;
import com.vmware.h4.manager.api.report.ActivitySummaryData;
import com.vmware.h4.manager.client.ManagerClient;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Activity summary report generation service
 */
@Service
public class ActivitySummaryReportService extends BaseReportService {
   private static final Logger log = LoggerFactory.getLogger(ActivitySummaryReportService.class);

   /**
    * Map key and email recipient name used when no org is given.
    */
   public static final String SYSTEM = "System";

   @Autowired
   protected VmReplicationRepo vmReplicationRepo;

   @Autowired
   protected DeletedReplicationRepo deletedReplicationRepo;

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected VelocityTemplateRenderer templateRenderer;

   @Autowired
   protected VcdEmailEventsSender vcdEmailEventsSender;

   @Autowired
   protected NotificationConfigService notificationConfigService;

   @Qualifier("eventScheduler")
   @Autowired
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected ManagementEventsService eventsService;

   /**
    * Holds the latest poller per key; cancelling does not remove the entry, and a later put
    * replaces it.
    */
   protected Map<String, ScheduledFuture<?>> orgToActivitySummaryPollers = new HashMap<>();

   public ActivitySummaryReport generateActivitySummaryReport(Optional<String> orgName, Optional<Long> periodStart,
         Optional<Long> periodEnd, boolean sanitize) {
      // Public requests count as user triggered, so they post a report event.
      return generateActivitySummaryReportInt(orgName, periodStart, periodEnd, sanitize, true);
   }

   private ActivitySummaryReport generateActivitySummaryReportInt(Optional<String> orgName, Optional<Long> periodStart,
         Optional<Long> periodEnd, boolean sanitize, boolean userTriggered) {
      boolean includeC2VReplications = false;
      // Missing period bounds are resolved by inherited helpers.
      long resolvedStart = startOrAWeekAgo(periodStart);
      long resolvedEnd = end(periodEnd);
      try {
         log.debug("Generating Activity summary report for period {} - {}", new Date(resolvedStart), new Date(resolvedEnd));
         // Active replications are filtered by the end time only, while deleted ones are filtered
         // by both start and end.
         List<ActivitySummaryDetails> activeReplications = vmReplicationRepo.getActivitySummaryDetails(orgName, resolvedEnd, sanitize);
         List<ActivitySummaryDetails> deletedReplications = deletedReplicationRepo.getActivitySummaryDetails(resolvedStart, resolvedEnd, orgName,
               sanitize, includeC2VReplications);
         Set<String> h4ReplicationIds = new HashSet<>();
         // peek records every manager replication id while grouping. Each record is keyed by its
         // destination org, or by its source org when the destination is blank: destination ""
         // with source "orgA" goes under "orgA".
         Map<String, List<ActivitySummaryDetails>> orgReplicationsMap = Stream.concat(activeReplications.stream(), deletedReplications.stream())
               .peek(r -> h4ReplicationIds.add(r.managerReplicationId))
               .collect(Collectors.groupingBy(r -> StringUtils.isNotBlank(r.destinationOrg) ? r.destinationOrg : r.sourceOrg));

         Map<String, ActivitySummaryData> orgToActivitySummaryDetails = new HashMap<>();
         // With no replications the manager is not called, and the report carries an empty map.
         if (!h4ReplicationIds.isEmpty()) {
            // With a named org, a single manager call covers all collected ids, and its result is
            // stored under that org name.
            if (orgName.isPresent()) {
               ActivitySummaryData activitySummaryData;
               try (ManagerClient mgr = managerConnector.acquireAdmin()) {
                  activitySummaryData = mgr.getActivitySummaryData(h4ReplicationIds, Optional.of(resolvedStart), Optional.of(resolvedEnd));
               }
               orgToActivitySummaryDetails = Collections.singletonMap(orgName.get(), activitySummaryData);
            } else {
               if (!orgReplicationsMap.isEmpty()) {
                  // Without an org filter, one manager call is made per org group on the same
                  // admin client, which stays open until every group is fetched.
                  try (ManagerClient mgr = managerConnector.acquireAdmin()) {
                     orgToActivitySummaryDetails = orgReplicationsMap.entrySet().stream()
                           .collect(Collectors.toMap(Map.Entry::getKey,
                                 orgRepl -> mgr.getActivitySummaryData(orgRepl.getValue().stream().map(actSumDetails -> actSumDetails.managerReplicationId).collect(Collectors.toSet()), Optional.of(resolvedStart), Optional.of(resolvedEnd))));
                  }
               }
            }
         }
         if (userTriggered) {
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.activitySummaryReport, resolvedStart, resolvedEnd, orgName, null));
         }
         return new ActivitySummaryReport(runtimeConfig.localSite(), orgToActivitySummaryDetails, resolvedStart, resolvedEnd, System.currentTimeMillis());
      } catch (Exception e) {
         // On failure, a user triggered request posts the event with the exception before
         // rethrowing, so failures are recorded too.
         if (userTriggered) {
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.activitySummaryReport, resolvedStart, resolvedEnd, orgName, e));
         }
         throw e;
      }
   }

   private String generateHtmlActivitySummaryReport(Optional<String> orgName, Optional<Long> periodStart,
         Optional<Long> periodEnd) {
      // Org-scoped emails request sanitized records from the repos, while the provider-wide email
      // does not.
      boolean sanitize = orgName.isPresent();
      // Scheduled reports pass false for userTriggered, so they post no report event.
      ActivitySummaryReport report = generateActivitySummaryReportInt(orgName, periodStart, periodEnd, sanitize, false);
      try (StringWriter writer = new StringWriter()) {
         templateRenderer.render("activity.summary.html", report, writer);
         return writer.toString();
      } catch (IOException e) {
         log.error("Failure occurred while rendering template with content for activity summary for org {}", orgName, e);
         throw new RuntimeException(e);
      }
   }

   public void rescheduleReportPoller(long reportReceiveTime, Optional<String> org) {
      // Cancel ActivitySummarySubscription for given org or "System" will be used as the key in the map
      cancelActivitySummarySubscription(org);

      long reportScheduleSendTime = calculateReportSendTime(reportReceiveTime);
      // If the computed send time has already passed, the delay is negative, and the scheduler
      // runs the first send at once.
      long initialDelayTime = reportScheduleSendTime - System.currentTimeMillis();
      String resolvedOrg = org.isEmpty() ? SYSTEM : org.get();
      // Reports are sent once a week (604800000 ms)
      if (SYSTEM.equals(resolvedOrg)) {
         // The provider poller sends with an empty org, so its report covers all orgs; a call with
         // Optional.of("System") also lands here.
         ScheduledFuture<?> poller = scheduler.scheduleWithFixedDelay(() -> sendReportByEmail(Optional.empty(), System.currentTimeMillis()),
               initialDelayTime, 604800000L, TimeUnit.MILLISECONDS);
         orgToActivitySummaryPollers.put(SYSTEM, poller);
      } else {
         ScheduledFuture<?> poller = scheduler.scheduleWithFixedDelay(() -> sendReportByEmail(org, System.currentTimeMillis()),
               initialDelayTime, 604800000L, TimeUnit.MILLISECONDS);
         orgToActivitySummaryPollers.put(resolvedOrg, poller);
      }
   }

   public void cancelActivitySummarySubscription(Optional<String> org) {
      String resolvedOrg = org.isEmpty() ? SYSTEM : org.get();
      ScheduledFuture<?> poller = orgToActivitySummaryPollers.get(resolvedOrg);
      // An existing entry for the org is present means, the org has already subscribed to ActivitySummary.If we need to disable this activity summary subscription for the org then
      // we have to cancel the associated poller to this org
      if (poller != null) {
         // cancel(false) lets a send that is already in progress finish.
         poller.cancel(false);
      }
   }

   private void loadActivitySummaryPollers() {
      // Provider settings are handled first, then each org config; only non-null, enabled settings
      // are scheduled.
      ActivitySummarySettings providerActivitySummarySettings = notificationConfigService.getProviderConfig().activitySummarySettings;
      if (providerActivitySummarySettings != null && providerActivitySummarySettings.activitySummaryEnabled) {
         rescheduleReportPoller(providerActivitySummarySettings.reportScheduleSendTime, Optional.of(SYSTEM));
      }
      List<OrgNotificationConfig> orgConfigs = notificationConfigService.getAllOrgNotificationConfigs();

      orgConfigs.stream().forEach(orgConfig -> {
         ActivitySummarySettings activitySummarySettings = orgConfig.activitySummarySettings;
         if (activitySummarySettings != null && activitySummarySettings.activitySummaryEnabled) {
            rescheduleReportPoller(activitySummarySettings.reportScheduleSendTime, Optional.of(orgConfig.org));
         }
      });
   }

   private void sendReportByEmail(Optional<String> org, long reportReceiveTime) {
      // Report covers the week before the receive time
      long periodStart = reportReceiveTime - 604800000L;
      try {
         String htmlReport = generateHtmlActivitySummaryReport(org, Optional.of(periodStart), Optional.of(reportReceiveTime));
         vcdEmailEventsSender.reportEmail(org.orElse(SYSTEM), "Activity Summary", htmlReport);
      } catch (Exception e) {
         log.error("Failed to send activity summary report email for org {}", org.orElse(SYSTEM), e);
      }
   }

   /**
    * Runs after injection, so the repos, the config service and the scheduler are available when
    * pollers are loaded.
    */
   @PostConstruct
   public void init() {
      loadActivitySummaryPollers();
   }
}
