/*
 * Writes each event's common-format text to the EventsService logger at the level matching the
 * event's own level, so logback routes it to that logger's appenders, such as the SYSLOG appender
 * set up by BaseLogbackConfigService.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts events to syslog
 */
public abstract class BaseSyslogEventsSender implements EventsSender {
   private static final Logger log = LoggerFactory.getLogger(BaseSyslogEventsSender.class);

   private static final Logger syslog = LoggerFactory.getLogger("EventsService");

   @Override
   public void postEvents(String org, EventCategory category, List<Event> events) {
      // org and category are not used; events are logged one by one in list order.
      events.forEach(this::postEvent);
   }

   private void postEvent(Event event) {
      try {
         String eventStr = event.toCommonFormat();
         switch (event.logLevel) {
            case info:
               syslog.info(eventStr);
               break;
            case warn:
               syslog.warn(eventStr);
               break;
            case error:
               syslog.error(eventStr);
               break;
         }
      } catch (Exception e) {
         log.error("Unable to post event to syslog", e);
      }
   }

}
