/*
 * Writes each event as one line, in the event's common format, to the logger named
 * AuditLogEventsSender, at the level the event carries. The org and category arguments are
 * ignored. Subclasses inherit this behaviour unchanged.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAuditLogEventsSender implements EventsSender {
    private static final Logger auditLog = LoggerFactory.getLogger("AuditLogEventsSender");

    @Override
    public void postEvents(String org, EventCategory category, List<Event> events) {
        events.forEach(this::postEvent);
    }

    private void postEvent(Event event) {
        String eventStr = event.toCommonFormat(true);

        // Only the info, warn and error constants write anything; any other level is silently
        // skipped. A null level makes the enum switch throw NullPointerException.
        switch (event.logLevel) {
            case info:
                auditLog.info(eventStr);
                break;
            case warn:
                auditLog.warn(eventStr);
                break;
            case error:
                auditLog.error(eventStr);
                break;
        }

    }
}
