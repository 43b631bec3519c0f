package com.vmware.h4.common.event;

import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;

import java.util.List;

/**
 * Posts events to cloud or syslog.
 */
public interface EventsSender {

    /**
     * Post events to IS (events) and/or syslog
     *
     * @param orgId     identifier of org that the event belongs to
     * @param evtType   {@code EventCategory} of events included in the list
     * @param events    list of events to be posted
     */
    void postEvents(String orgId, EventCategory evtType, List<Event> events);
}
