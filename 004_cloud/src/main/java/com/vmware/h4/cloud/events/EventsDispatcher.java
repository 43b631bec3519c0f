/*
 * Routes batches of events to syslog, Vcd events and email. For each event category it picks a
 * provider destination and an org destination from the notification config service, then applies
 * each destination's enabled flags. The three-argument postEventsImpl chooses the destinations and
 * the final five-argument overload does the sending. The org name "System" marks provider-level
 * events, which get no org destination, and provider copies of Vcd and email events lose their
 * owner org and user id before they are posted.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventsDispatcher extends BaseEventsDispatcher {

    /**
     * This field is injected after construction, so it is still null while the constructor runs,
     * and providerConfig and orgConfig both depend on it.
     */
    @Autowired
    protected NotificationConfigService notificationConfigService;

    /**
     * The email batch size (default 300) and send interval (default 60) go to the base class
     * together with both executors and all four senders, in this order.
     */
    public EventsDispatcher(@Qualifier("eventExecutor") ExecutorService eventExecutor,
                            @Qualifier("eventScheduler") ScheduledExecutorService eventScheduler,
                            AuditLogEventsSender auditLogEventsSender,
                            VcdEventsSender vcdEventsSender,
                            SyslogEventsSender syslogEventsSender,
                            VcdEmailEventsSender vcdEmailEventsSender,
                            @Value("${events.mgmt.mail.batch.size:300}") int mgmtEventsEmailBatchSize,
                            @Value("${events.mgmt.mail.batch.sendInterval:60}") int mgmtEventsEmailBatchSendInterval) {
        super(eventExecutor,
                eventScheduler,
                auditLogEventsSender,
                vcdEventsSender,
                syslogEventsSender,
                vcdEmailEventsSender,
                mgmtEventsEmailBatchSize,
                mgmtEventsEmailBatchSendInterval);
    }

    /**
     * This is fetched from the provider config on every call and is not cached in this class.
     */
    @Override
    protected Set<EventType> getExcludedEventTypes() {
        return providerConfig().excludedEventTypes;
    }

    /**
     * Both destinations stay null for any category not listed below, so the overload then posts
     * nothing at all.
     */
    protected void postEventsImpl(String org, EventCategory category, List<Event> events) {
        EventDestination providerDestination = null;
        EventDestination orgDestination = null;
        if(category == EventCategory.systemMonitoring) {
            providerDestination = providerConfig().systemMonitoringDestination;
        } else if(category == EventCategory.systemManagement) {
            providerDestination = providerConfig().systemManagementDestination;
        } else if(category == EventCategory.systemSupport) {
            providerDestination = providerConfig().systemSupportDestination;
        } else if(category == EventCategory.reports) {
            providerDestination = providerConfig().reportsDestination;
        } else if(category == EventCategory.replicationMonitoring) {
            // Monitoring events go to exactly one side: the provider when the org is "System",
            // otherwise only the org.
            if("System".equals(org)) {
                providerDestination = providerConfig().replicationMonitoringDestination;
            } else {
                orgDestination = orgConfig(org).monitoringDestination;
            }
        } else if(category == EventCategory.replicationManagement){
            providerDestination = providerConfig().replicationManagementDestination;
            if(!"System".equals(org)) {
                orgDestination = orgConfig(org).managementDestination;
            }
        } else if(category == EventCategory.sessionManagement){
            providerDestination = providerConfig().sessionManagementDestination;
            if(!"System".equals(org)) {
                orgDestination = orgConfig(org).sessionManagementDestination;
            }
        }
        postEventsImpl(org, category, events, providerDestination, orgDestination);
    }

    protected ProviderNotificationConfig providerConfig() {
        return notificationConfigService.getProviderConfig();
    }

    protected OrgNotificationConfig orgConfig(String org) {
        return notificationConfigService.getOrgConfig(org);
    }

    /**
     * This overload is final, so subclasses can change only how destinations are chosen, not the
     * sending rules; a null destination counts as all channels disabled.
     */
    protected final void postEventsImpl(String org,
                                        EventCategory category,
                                        List<Event> events,
                                        EventDestination providerDestination,
                                        EventDestination orgDestination) {
        boolean providerSyslogEnabled = providerDestination != null && providerDestination.syslogEnabled;
        boolean orgSyslogEnabled = orgDestination != null && orgDestination.syslogEnabled;
        // Syslog is posted once, under the original org, when either side enables it, rather than
        // once per side.
        if (providerSyslogEnabled || orgSyslogEnabled) {
            postSyslogEvents(org, category, events);
        }

        boolean providerVcdEventsEnabled = providerDestination != null && providerDestination.vcdEventsEnabled;
        boolean orgVcdEventsEnabled = orgDestination != null && orgDestination.vcdEventsEnabled;
        // The org destination wins here: if it enables Vcd events, the provider flag is ignored.
        // Only otherwise are the events posted as "System" with their owner data cleared.
        if (orgVcdEventsEnabled) {
            postExtEvents(org, category, events);
        } else if (providerVcdEventsEnabled) {
            postExtEvents("System", category, withSystemOwner(events));
        }

        boolean providerEmailEnabled = providerDestination != null && providerDestination.emailEnabled;
        boolean orgEmailEnabled = orgDestination != null && orgDestination.emailEnabled;
        // Unlike Vcd events, email can go to both sides: the provider copy goes out as "System"
        // without owner org or user id, and the org copy goes out as is.
        if (providerEmailEnabled) {
            postEmailEvents("System", category, withSystemOwner(events));
        }
        if (orgEmailEnabled) {
            postEmailEvents(org, category, events);
        }
    }

    /**
     * The stream collects into a new list, and the input list is not modified here.
     */
    protected static List<Event> withSystemOwner(List<Event> events) {
        return events.stream().map(e -> withSystemOwner(e)).collect(Collectors.toList());
    }

    protected static Event withSystemOwner(Event event) {
        return event.withOwnerOrg(null).withUserId(null);
    }

}
