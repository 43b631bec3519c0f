/*
 * Posts application events to the cloud endpoint held by `runtimeConfig`, converting each one into
 * a vCloud `EventType`. `postEvents` opens one admin client and shares its session across every
 * event in the batch. For each event, `postEvent` resolves the org id through the cached
 * `VcdOrgIdService`, picks the user, builds the payload with `buildVcdEvent` and posts it.
 * Failures are logged and never rethrown to the caller, whether they happen while acquiring the
 * client or while posting a single event. A failing event therefore does not stop the others in
 * the batch.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.common.event.EventsSender;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;
import com.vmware.vcloud.api.rest.schema_v1_5.EventPropertiesType;
import com.vmware.vcloud.api.rest.schema_v1_5.EventProperty;
import com.vmware.vcloud.api.rest.schema_v1_5.EventType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.SessionType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcdEventsSender implements EventsSender {
    private static final Logger log = LoggerFactory.getLogger(VcdEventsSender.class);

    @Autowired
    protected VcloudConnector vcloudConnector;
    @Autowired
    protected VcdOrgIdService vcdOrgIdService;
    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Override
    public void postEvents(String org, EventCategory category, List<Event> events) {
        // A blank URL means no endpoint is configured, so the whole batch is dropped without
        // acquiring a client.
        if (StringUtils.isBlank(runtimeConfig.vcdUrl())) {
            return;
        }
        // The client is closed only after the loop finishes, so every event reuses the same admin
        // session and its user id.
        try (final VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            final SessionType vcdSession = vcd.getSession();
            // Events are posted one at a time, in list order.
            events.forEach(event -> postEvent(event, vcd, vcdSession));
        } catch (Exception e) {
            // Only errors from acquiring the client, reading its session or iterating the list
            // reach here, because `postEvent` catches its own errors.
            log.error("Failed to post event to vCD.", e);
        }
    }

    private void postEvent(Event event, VcloudClient client, SessionType vcdSession) {
        try {
            String orgId = vcdOrgIdService.getOrgId(event.ownerOrg, vcdSession);
            // The event's own user id wins; the admin session's user is the fallback. Either value
            // is run through `urn2id` before it goes into the user href.
            String userId = event.userId != null ? event.userId : vcdSession.getUserId();
            EventType eventType = buildVcdEvent(event, client.baseURI, VcdApiUtil.urn2id(userId));
            // The org id comes from the cache, so repeated events for the same org cost no lookup
            // until the cache entry expires.
            client.postEvent(orgId, eventType);
        } catch (Exception e) {
            log.error("Failed to post event to vCD.", e);
        }
    }

    /**
     * Maps an `Event` onto an `EventType` without any I/O. Success is false only when the log
     * level equals `error`, so every other level is reported as a success. With base URI `B` and
     * user id `U`, the user href becomes `"B/api/admin/user/U"`.
     */
    public static EventType buildVcdEvent(Event event, URI address, String userId) {
        Map<String, Object> details = event.details;
        EventType eventType = new EventType();

        /* Add user info */
        ReferenceType userRef = new ReferenceType();
        userRef.setHref(String.format("%s/api/admin/user/%s", address, userId));
        userRef.setType("application/vnd.vmware.admin.user+xml");
        eventType.setUser(userRef);

        /* Add event success flag */
        eventType.setSuccess(!event.logLevel.equals(Event.LogLevel.error));

        /* Add event description */
        eventType.setTypeFull(event.description);

        eventType.setServiceNamespace("com.vmware.vcda");
        // The type is the string form of the event's `eventType` value, under the fixed namespace
        // set just above.
        eventType.setType(String.valueOf(event.eventType));

        /* Add details from event object */
        EventPropertiesType eventPropertiesType = new EventPropertiesType();
        // Each detail entry becomes one named property whose value is `String.valueOf` of the map
        // value. The properties follow the map's own iteration order.
        Iterator<Map.Entry<String, Object>> mapIter = details.entrySet().iterator();
        Map.Entry<String, Object> curEntry;
        while(mapIter.hasNext()) {
            EventProperty eventProperty = new EventProperty();
            curEntry = mapIter.next();
            eventProperty.setName(curEntry.getKey());
            eventProperty.setValue(String.valueOf(curEntry.getValue()));
            eventPropertiesType.getEventProperty().add(eventProperty);
        }
        // The properties element is attached even when `details` is empty, giving an empty list
        // rather than none.
        eventType.setEventProperties(eventPropertiesType);

        return eventType;
    }
}
