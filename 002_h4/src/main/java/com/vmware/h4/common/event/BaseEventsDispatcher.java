/*
 * Sends events out to the audit log, an external events system, syslog and email. postEvent wraps
 * a single event and delegates to postEvents. postEvents drops excluded event types, writes the
 * rest to the audit log on the caller's thread, then hands them to the executor to run the
 * subclass's postEventsImpl. The protected postExtEvents, postSyslogEvents and postEmailEvents
 * helpers are there for subclasses; each logs and swallows its sender's failures. Email for
 * management categories goes through a shared BatchEventsSender. It buffers events per org and
 * category, flushes when a threshold is reached, and, once init has run, also flushes on a
 * fixed-delay schedule.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class BaseEventsDispatcher {

   private static final Logger log = LoggerFactory.getLogger(BaseEventsDispatcher.class);

   /**
    * Spring property placeholders with defaults of 300 events per batch and 60 for the interval.
    * The interval is counted in minutes, because init schedules with TimeUnit.MINUTES.
    */
   protected static final String EVENTS_MGMT_BATCH_SIZE_VALUE = "${events.mgmt.mail.batch.size:300}";
   protected static final String EVENTS_MGMT_BATCH_SEND_INTERVAL_VALUE = "${events.mgmt.mail.batch.sendInterval:60}";

   /**
    * Email for these categories is buffered by the batch sender; email for any other category is
    * sent at once.
    */
   private static final List<EventCategory> MGMT_EVENT_CATEGORIES = Arrays.asList(
      EventCategory.replicationManagement,
      EventCategory.systemManagement,
      EventCategory.systemSupport,
      EventCategory.reports,
      EventCategory.sessionManagement
   );

   protected final ExecutorService executor;
   protected final ScheduledExecutorService scheduler;
   protected final EventsSender extEventsSender;
   protected final BaseSyslogEventsSender syslogEventsSender;
   protected final EventsSender emailEventsSender;
   protected final BaseAuditLogEventsSender auditLogEventsSender;
   protected final BatchEventsSender mgmtEmailBatchEventsSender;
   protected final int mgmtEventsEmailBatchSendInterval;

   public BaseEventsDispatcher(final ExecutorService executor, final ScheduledExecutorService scheduler,
                               final BaseAuditLogEventsSender auditLogEventsSender,
                               final EventsSender extEventsSender,
                               final BaseSyslogEventsSender syslogEventsSender,
                               final EventsSender emailEventsSender,
                               final int mgmtEventsEmailBatchSize,
                               final int mgmtEventsEmailBatchSendInterval) {
      this.executor = executor;
      this.scheduler = scheduler;
      this.auditLogEventsSender = auditLogEventsSender;
      this.extEventsSender = extEventsSender;
      this.syslogEventsSender = syslogEventsSender;
      this.emailEventsSender = emailEventsSender;
      // The batch sender wraps the same emailEventsSender used for non-management categories, so
      // both email paths end at that one sender.
      this.mgmtEmailBatchEventsSender = new BatchEventsSender(emailEventsSender, mgmtEventsEmailBatchSize);
      this.mgmtEventsEmailBatchSendInterval = mgmtEventsEmailBatchSendInterval;
   }

   public final void postEvent(final Event event) {
      String org = event.ownerOrg;
      EventCategory category = event.getCategory();
      postEvents(org, category, Arrays.asList(event));
   }

   public final void postEvents(final String org, final EventCategory category, final List<Event> events) {
      // Filtering comes first, so an excluded type reaches neither the audit log nor the
      // asynchronous path. When nothing remains, no task is submitted.
      List<Event> allowedEvents = filterExcludedEvents(events, getExcludedEventTypes());
      if (allowedEvents.isEmpty()) {
         return;
      }

      // Runs synchronously before the task is queued, so events are audited even if the executor
      // later rejects the task.
      postAuditLogEvents(org, category, allowedEvents);

      try {
         // If the executor rejects the task, for example after shutdown, the events skip every
         // other sender and only a trace-level message is logged.
         executor.execute(() -> postEventsImpl(org, category, allowedEvents));
      } catch (RejectedExecutionException e) {
         if (log.isTraceEnabled()) {
            log.trace("Unable to post new events", e);
         }
      }
   }

   protected abstract ProviderNotificationConfig providerConfig();

   protected abstract void postEventsImpl(final String org, final EventCategory category, final List<Event> events);

   protected abstract Set<EventType> getExcludedEventTypes();

   private void postAuditLogEvents(final String org, final EventCategory category, final List<Event> events) {
      try {
         this.auditLogEventsSender.postEvents(org, category, events);
      } catch (Exception e) {
         log.error("Unable to post event to audit file", e);
      }
   }

   protected final void postExtEvents(final String org, final EventCategory category, final List<Event> events) {
      try {
         extEventsSender.postEvents(org, category, events);
      } catch (Exception e) {
         log.error("Unable to post event to external events system", e);
      }
   }

   protected final void postSyslogEvents(final String org, final EventCategory category, final List<Event> events) {
      try {
         syslogEventsSender.postEvents(org, category, events);
      } catch (Exception e) {
         log.error("Unable to post event to Syslog", e);
      }
   }

   protected final void postEmailEvents(final String org, final EventCategory category, final List<Event> events) {
      try {
         if (MGMT_EVENT_CATEGORIES.contains(category)) {
            mgmtEmailBatchEventsSender.postEvents(org, category, events);
         } else {
            emailEventsSender.postEvents(org, category, events);
         }
      } catch (Exception e) {
         log.error("Unable to post event to email", e);
      }
   }

   /**
    * Builds a new list in the original order and leaves the input list untouched.
    */
   protected static List<Event> filterExcludedEvents(final List<Event> events,
                                                     final Set<EventType> excludedEventTypes) {
      return events.stream()
         .filter(e -> !excludedEventTypes.contains(e.eventType))
         .collect(Collectors.toList());
   }

   /**
    * Buffers events under an org#category key. Each buffer is forwarded as one call once it holds
    * at least threshold events, or when flush is called. All methods synchronize on the instance,
    * because posts and scheduled flushes may arrive from different threads.
    */
   protected static class BatchEventsSender implements EventsSender {
      private final EventsSender eventsSender;
      /**
       * Flushing clears a buffer but never removes its key, so the map keeps one entry for each
       * distinct org and category seen.
       */
      private final Map<String, List<Event>> orgAndCategoryEventsMap = new HashMap<>();
      private final int threshold;

      public BatchEventsSender(final EventsSender eventsSender, final int threshold) {
         this.eventsSender = eventsSender;
         this.threshold = threshold;
      }

      @Override
      public synchronized void postEvents(final String org, final EventCategory category,
                                          final List<Event> newEvents) {
         String key = buildKey(org, category);
         List<Event> events = orgAndCategoryEventsMap.get(key);
         if (events == null) {
            events = new LinkedList<>();
            orgAndCategoryEventsMap.put(key, events);
         }
         events.addAll(newEvents);

         // Example: with threshold 300, a buffer of 250 that receives 60 more reaches 310, and all
         // 310 go out in one call. A threshold of zero or less sends on every post.
         if (events.size() >= threshold) {
            flush(key);
         }
      }

      public synchronized void flush() {
         // flush(key) only clears lists and never adds or removes keys, so iterating keySet here
         // is not disturbed by it.
         orgAndCategoryEventsMap.keySet().stream().forEach(k -> flush(k));
      }

      public synchronized void flush(final String key) {
         List<Event> events = orgAndCategoryEventsMap.get(key);
         if (events == null || events.isEmpty()) {
            return;
         }

         // Org and category are read from the first buffered event, not parsed from the key.
         String org = events.get(0).ownerOrg;
         EventCategory category = events.get(0).getCategory();

         // The sender gets a copy, so the clear below does not empty the list it was handed.
         List<Event> processedEvents = new LinkedList<>(events);
         try {
            eventsSender.postEvents(org, category, processedEvents);
         } catch (Exception e) {
            log.error("Unable to post batched events for org {}", org, e);
         }
         // Runs even when sending failed, so a failed batch is logged and dropped rather than
         // retried.
         events.clear();
      }

      protected final String buildKey(final String org, final EventCategory eventCategory) {
         // Example: org "org1" with systemManagement gives "org1#systemManagement". A null org
         // gives a "null#" prefix, while a null category throws.
         return org + "#" + eventCategory.toString();
      }
   }

   /**
    * Fires on Spring context refresh. With the default of 60, the first flush comes 60 minutes
    * after refresh, and each later one 60 minutes after the previous flush completes.
    */
   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      scheduler
         .scheduleWithFixedDelay(() -> mgmtEmailBatchEventsSender.flush(), mgmtEventsEmailBatchSendInterval,
                                 mgmtEventsEmailBatchSendInterval, TimeUnit.MINUTES);
   }
}
