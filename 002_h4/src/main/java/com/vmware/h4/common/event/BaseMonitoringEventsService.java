/*
 * Base for monitoring that runs four periodic checks and turns what they find into events, posting
 * each only when it is new, changed or due for a repeat. Subclasses supply the checks, the
 * dispatcher and the notification settings. schedulePollers starts the checks on the shared
 * scheduler, and reschedulePollers restarts them with the current settings. Events are built by
 * the create helpers from a fixed table of description texts, filtered by addEventIfEligible
 * against postedEvents, then sent in one batch by cacheAndPostEvents, which records each under a
 * type-and-org key. pollConfigEvents is a ready-made check for remote admin access, SSH and
 * license state.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.event.EventDestination;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;
import com.vmware.h4.common.service.BaseLicenseService;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.SshdManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Verifies compliance with all provisions imposed by {@link ProviderNotificationConfig} and all policies
 */
public abstract class BaseMonitoringEventsService {
   private static final Logger log = LoggerFactory.getLogger(BaseMonitoringEventsService.class);

   /**
    * 86,400,000; the product stays within int range before widening to long.
    */
   protected static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

   protected static final String IP4_ALLOW_ALL = "0.0.0.0";
   protected static final String IP6_ALLOW_ALL = "::0";

   protected static final String DETAILS_NTP_SERVERS = "ntpServers";
   protected static final String DETAILS_OFFLINE_REPLICATORS = "offlineReplicators";
   protected static final String DETAILS_SITE_NAMES = "siteNames";
   protected static final String DETAILS_EXPIRES_AT = "expiresAt";
   protected static final String DETAILS_REPLICATION_IDS = "replicationIds";
   protected static final String DETAILS_REPLICATION_VM_NAMES = "replicationVmNames";
   protected static final String DETAILS_ORG = "org";
   protected static final String DETAILS_POLICY_NAME = "policyName";

   /**
    * Texts with %s are filled by createWarningEvent through formatEventDescription, e.g.
    * rpoViolations with params "4" and "15" gives "There are 4 replications with RPO violation >
    * 15 min"; createErrorEvent uses the text unformatted.
    */
   protected static final Map<EventType, String> eventDescriptions = new HashMap<>();

   static {
      eventDescriptions.put(EventType.lsConnectivity, "Failed to connect to LookupService");
      eventDescriptions.put(EventType.dbConnectivity, "Failed to connect to DB");
      eventDescriptions.put(EventType.ntpConnectivity, "Time is not synchronized with the NTP server(s)");
      eventDescriptions.put(EventType.managerConnectivity, "Failed to connect to Replication Manager");
      eventDescriptions.put(EventType.vcdConnectivity, "Failed to connect to vCloud Director");
      eventDescriptions.put(EventType.tunnelConnectivity, "Failed to connect to local Tunnel");

      eventDescriptions.put(EventType.offlineLocalReplicators, "There are offline local Replicators");
      eventDescriptions.put(EventType.offlineOnpremReplicators, "There are offline On-Premises Replicators");
      eventDescriptions.put(EventType.offlineRemoteSites, "There are offline paired sites");
      eventDescriptions.put(EventType.certExpiration, "Vapp Replication Manager's certificate expires in %s days");

      eventDescriptions.put(EventType.adminRemoteAccess, "Admin access is allowed from anywhere");
      eventDescriptions.put(EventType.sshEnabled, "SSH access is enabled");
      eventDescriptions.put(EventType.licenseExpired, "License expired");
      eventDescriptions.put(EventType.policyProtectionViolation, "There are %s protection violations of the policy '%s'");
      eventDescriptions.put(EventType.policyMigrationViolation, "There are %s migration violations of the policy '%s'");
      eventDescriptions.put(EventType.replicationErrors, "There are %s replications with errors");
      eventDescriptions.put(EventType.rpoViolations, "There are %s replications with RPO violation > %s min");
      eventDescriptions.put(EventType.replicatorOverload, "Not used");
   }

   protected final ScheduledExecutorService scheduler;
   protected final RuntimeConfigBase runtimeConfig;
   protected final boolean includeStacktrace;

   protected final NtpManager ntpManager;
   protected final SshdManager sshdManager;
   protected final BaseLicenseService licenseService;

   /**
    * volatile so reschedulePollers sees futures set on another thread; each is null until
    * schedulePollers first runs.
    */
   protected volatile ScheduledFuture<?> connectivityPoller = null;
   protected volatile ScheduledFuture<?> configPoller = null;
   protected volatile ScheduledFuture<?> policyPoller = null;
   protected volatile ScheduledFuture<?> replicationsPoller = null;

   /**
    * Last posted version of each event under buildEventKey; only cacheAndPostEvents writes it, so
    * a skipped event does not reset the repost clock.
    */
   protected final Map<String, Event> postedEvents = new ConcurrentHashMap<>();

   public BaseMonitoringEventsService(ScheduledExecutorService scheduler, RuntimeConfigBase runtimeConfig,
                                      boolean includeStacktrace, NtpManager ntpManager, SshdManager sshdManager,
                                      BaseLicenseService licenseService) {
      this.scheduler = scheduler;
      this.runtimeConfig = runtimeConfig;
      this.includeStacktrace = includeStacktrace;

      this.ntpManager = ntpManager;
      this.sshdManager = sshdManager;
      this.licenseService = licenseService;
   }

   /**
    * Management Events Dispatcher implementation
    */
   protected abstract BaseEventsDispatcher eventsDispatcher();

   /**
    * Provider/Tenant notifications configuration
    */
   protected abstract ProviderNotificationConfig providerConfig();

   /**
    * Posts given events to events dispatcher
    *
    * Also updates postedEvents map with the last sent version of event
    */
   protected final void cacheAndPostEvents(List<Event> events) {
      // Every event is cached before dispatch, so it counts as posted even if the dispatcher then
      // fails.
      events.forEach(e -> postedEvents.put(buildEventKey(e), e));
      if (events.size() > 0) {
         // Org and category are taken from the first event only, so callers must batch events
         // sharing both; an empty list posts nothing.
         String org = events.get(0).ownerOrg;
         EventCategory category = events.get(0).getCategory();
         eventsDispatcher().postEvents(org, category, events);
      }
   }

   /**
    * Implementation must check connectivity and post events
    */
   protected abstract void checkConnectivity();

   /**
    * Checks Vapp Replication configuration.
    */
   protected abstract void checkConfig();

   /**
    * Checks replications conditions.
    */
   protected abstract void checkReplications();

   /**
    * Verifies compliance with all policies
    */
   protected abstract void checkPolicyCompliance();

   /**
    * Verifies environment issues/concerns
    *
    * - from RuntimeConfig (admin from outside, ssh running)
    * - from LicenseService (licensed)
    */
   protected List<Event> pollConfigEvents() {
      List<Event> eligibleEvents = new ArrayList<>();

      // With no enabled destination the checks are skipped and an empty list returned.
      if (!isEnabled(providerConfig().systemMonitoringDestination)) {
         return eligibleEvents;
      }

      try {
         if (runtimeConfig.getAdminAllowFrom().stream()
               .anyMatch(r -> r.matches(IP4_ALLOW_ALL) || r.matches(IP6_ALLOW_ALL))) {
            Event event = createWarningEvent(EventType.adminRemoteAccess, Collections.emptyMap());
            addEventIfEligible(event, eligibleEvents);
         }
         if (sshdManager.getSshdStatus().enabled) {
            Event event = createWarningEvent(EventType.sshEnabled, Collections.emptyMap());
            addEventIfEligible(event, eligibleEvents);
         }
         if (isLicenseRequired() && !licenseService.getLicenseInfo().isLicensed) {
            Event event = createWarningEvent(EventType.licenseExpired, Collections.emptyMap());
            addEventIfEligible(event, eligibleEvents);
         }
      } catch (Exception e) {
         // A failure stops the remaining checks, but events already added are still returned.
         log.error("Unable to check configuration.", e);
      }

      return eligibleEvents;
   }

   /**
    * Subclasses can return false to skip the license check in pollConfigEvents.
    */
   protected boolean isLicenseRequired() {
      return true;
   }

   protected final String buildEventKey(Event event) {
      // One slot per type and org, e.g. licenseExpired for org orgA gives "licenseExpired#orgA"; a
      // later event of that type replaces the earlier one.
      return event.eventType.toString() + "#" + event.ownerOrg;
   }

   /*
    * Checks whether event is complaint with post/update rules
    *
    * Rules:
    * 1. event was not sent yet -> OK
    * 2. event was sent and last time of event and time of last post is grater than repost time interval -> OK
    * 3. event was sent and it's details changed since last post -> OK
    */
   protected final boolean isNewOrUpdated(Event event) {
      // Checks run in order: never posted; details changed (compared only when the cached details
      // are non-null); description changed; then elapsed time. For example, with
      // monitoringEventRepostingTime 3600 an unchanged event passes once its timestamp is at least
      // 3,600,000 past the cached one.
      Event lastPostedEvent = postedEvents.get(buildEventKey(event));
      // rule 1
      if (lastPostedEvent == null) {
         return true;
      }

      // rule 3
      if (lastPostedEvent.details != null && !lastPostedEvent.details.equals(event.details)) {
         return true;
      }

      if (!lastPostedEvent.description.equals(event.description)) {
         return true;
      }

      // rule 2
      if ((event.timestamp - lastPostedEvent.timestamp) >= (providerConfig().monitoringEventRepostingTime * 1000)) {
         return true;
      }

      // An unchanged event inside the repost window is suppressed.
      return false;
   }

   protected final void addEventIfEligible(Event event, Collection<Event> eligibleEvents) {
      if (isNewOrUpdated(event)) {
         eligibleEvents.add(event);
         log.trace("Adding eligible event: {} ", event.toCommonFormat());
      } else {
         log.trace("Skipping event: {} ", event.toCommonFormat());
      }
   }

   protected final Event createErrorEvent(EventType type, ApiError error) {
      return createErrorEvent(type, error, null, Collections.emptyMap());
   }

   protected final Event createErrorEvent(EventType type, ApiError error, String resourceId,
                                          Map<String, Object> extraDetails) {
      HashMap<String, Object> details = new HashMap<>();

      if (error.msg != null) {
         details.put("error", error.msg);
      }
      // The stack trace is added only when includeStacktrace was set at construction.
      if (includeStacktrace && error.stacktrace != null) {
         details.put("stacktrace", error.stacktrace);
      }
      // Extra details go in last, so they override the "error" and "stacktrace" keys if they reuse
      // them.
      details.putAll(extraDetails);

      // The operation id comes from the calling thread's MDC and is null when none is set.
      return new Event(
            type,
            Event.LogLevel.error, // all connectivity events are in error state
            runtimeConfig.instanceUuid(),
            MDC.get("operationID"),
            resourceId,
            eventDescriptions.get(type),
            Collections.unmodifiableMap(details)
      );
   }

   protected final Event createWarningEvent(EventType type, Map<String, Object> details) {
      // An empty params list leaves the text as is, so this form suits only types without %s;
      // otherwise String.format throws MissingFormatArgumentException.
      return createWarningEvent(type, Collections.emptyList(), details);
   }

   protected final Event createWarningEvent(EventType type, List<String> descriptionParams, Map<String, Object> details) {
      return new Event(
            type,
            Event.LogLevel.warn, // all environment issues are warn
            runtimeConfig.instanceUuid(),
            MDC.get("operationID"),
            null,
            formatEventDescription(eventDescriptions.get(type), descriptionParams.toArray(new String[0])),
            details
      );
   }

   protected final String formatEventDescription(String description, String ... params) {
      // A null array returns the text untouched; an empty array still passes through
      // String.format, which leaves text without specifiers unchanged.
      if (params == null) {
         return description;
      }
      return String.format(description, (Object[]) params);
   }

   /**
    * Checks whether notifications are enabled.
    */
   protected final boolean isEnabled(EventDestination destination) {
      // True only for a non-null destination with at least one of syslogEnabled, emailEnabled or
      // vcdEventsEnabled set.
      return !(destination == null || (!(destination.syslogEnabled || destination.emailEnabled) && !destination.vcdEventsEnabled));
   }

   protected static Map<String, Object> detailsMap(Object ... keyValues) {
      HashMap<String, Object> details = new HashMap<>();

      // An odd argument count logs an error and yields an empty map; otherwise pairs with a null
      // key or value are dropped, e.g. ("org", "orgA", "policyName", null) gives {org=orgA}.
      if (keyValues.length % 2 != 0) {
         log.error("Unable to build details map - incorrect key-value set");
      } else {
         for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i] != null && keyValues[i + 1] != null) {
               details.put(keyValues[i].toString(), keyValues[i + 1]);
            }
         }
      }

      return Collections.unmodifiableMap(details);
   }

   /**
    * Starts all pollers
    */
   protected final void schedulePollers() {
      ProviderNotificationConfig config = providerConfig();
      // Delays and units differ: connectivity starts after 10 seconds and repeats in seconds,
      // config starts at once in days, policy at once in minutes, replications after 1 minute in
      // minutes. Non-positive intervals throw IllegalArgumentException, and a run that throws ends
      // further runs of that poller.
      connectivityPoller = scheduler.scheduleWithFixedDelay(this::checkConnectivity, 10L,
            config.connectivityPollInterval, TimeUnit.SECONDS);
      configPoller = scheduler.scheduleWithFixedDelay(this::checkConfig, 0,
            config.configPollInterval, TimeUnit.DAYS);
      policyPoller = scheduler.scheduleWithFixedDelay(this::checkPolicyCompliance, 0,
            config.policyCompliancePollInterval, TimeUnit.MINUTES);
      replicationsPoller = scheduler.scheduleWithFixedDelay(this::checkReplications, 1,
            config.replicationsPollInterval, TimeUnit.MINUTES);
   }

    /**
    * Reschedules pollers if they were already scheduled
    *
    * Use when changing monitoring pollers settings
    */
   public void reschedulePollers() {
      // cancel(false) lets a running check finish; null futures are skipped, and schedulePollers
      // runs in every case with the current providerConfig, so new intervals apply.
      if (connectivityPoller != null) {
         connectivityPoller.cancel(false);
      }
      if (configPoller != null) {
         configPoller.cancel(false);
      }
      if (policyPoller != null) {
         policyPoller.cancel(false);
      }
      if (replicationsPoller != null) {
         replicationsPoller.cancel(false);
      }
      schedulePollers();
   }

}
