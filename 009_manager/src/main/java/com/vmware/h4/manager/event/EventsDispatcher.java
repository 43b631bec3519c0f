/*
 * Routes batches of events by category to the syslog, external and email senders, as enabled per
 * category in the provider notification config. The base dispatcher receives the executors, the
 * senders and the email batching settings. Here the external sender slot gets a lambda that does
 * nothing.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.common.api.event.EventDestination;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.event.BaseEventsDispatcher;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventsDispatcher extends BaseEventsDispatcher {

   /**
    * Field-injected, so provider config lookups work only after construction. The config is
    * fetched again on each use.
    */
   @Autowired
   protected NotificationConfigService notificationConfigService;

   /**
    * Email batching defaults to 300 events per batch and a send interval of 60, in the unit the
    * base class uses.
    */
   public EventsDispatcher(
         @Qualifier("eventExecutor") ExecutorService eventExecutor,
         @Qualifier("eventScheduler") ScheduledExecutorService eventScheduler,
         AuditLogEventsSender auditLogEventsSender,
         SyslogEventsSender syslogEventsSender,
         EmailEventsSender emailEventsSender,
         @Value("${events.mgmt.mail.batch.size:300}") int mgmtEventsEmailBatchSize,
         @Value("${events.mgmt.mail.batch.sendInterval:60}") int mgmtEventsEmailBatchSendInterval) {

      // no external events sender
      super(eventExecutor, eventScheduler, auditLogEventsSender, (org, category, events) -> {
      }, syslogEventsSender, emailEventsSender, mgmtEventsEmailBatchSize, mgmtEventsEmailBatchSendInterval);
   }

   /**
    * Returns the excluded set from the current provider config on each call.
    */
   protected Set<EventType> getExcludedEventTypes() {
      return providerConfig().excludedEventTypes;
   }

   protected void postEventsImpl(String org, EventCategory category, List<Event> events) {
      // An empty batch exits before the config is read.
      if (events.isEmpty()) {
         return;
      }

      // Each branch fetches providerConfig() again. A category with no branch leaves destination
      // null, and so does a category whose destination is unset in the config; either way the
      // batch is dropped below.
      EventDestination destination = null;
      if (category == EventCategory.systemMonitoring) {
         destination = providerConfig().systemMonitoringDestination;
      } else if (category == EventCategory.systemManagement) {
         destination = providerConfig().systemManagementDestination;
      } else if (category == EventCategory.systemSupport) {
         destination = providerConfig().systemSupportDestination;
      } else if (category == EventCategory.reports) {
         destination = providerConfig().reportsDestination;
      } else if (category == EventCategory.replicationMonitoring) {
         destination = providerConfig().replicationMonitoringDestination;
      } else if (category == EventCategory.replicationManagement) {
         destination = providerConfig().replicationManagementDestination;
      } else if (category == EventCategory.sessionManagement) {
         destination = providerConfig().sessionManagementDestination;
      }

      if (destination == null) {
         return;
      }

      // The three channels are independent, so one destination can enable any combination. With
      // syslog and email both on, the same batch is posted once to each.
      if (destination.syslogEnabled) {
         postSyslogEvents(org, category, events);
      }
      if (destination.vcdEventsEnabled) {
         postExtEvents(org, category, events);
      }
      if (destination.emailEnabled) {
         postEmailEvents(org, category, events);
      }
   }

   protected ProviderNotificationConfig providerConfig() {
      return notificationConfigService.getProviderConfig();
   }
}
