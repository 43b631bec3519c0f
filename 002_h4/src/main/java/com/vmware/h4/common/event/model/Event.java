/*
 * Models one published event as an immutable value and renders it for logging. Both public
 * constructors stamp the current time and chain to a private constructor, which copies details
 * into a sorted map and replaces a null owner with "System". The with* methods return new
 * instances instead of changing this one. toCommonFormat writes a single bracketed line and can
 * drop the stack trace for error and warn events, while equals and hashCode compare every field,
 * the timestamp included.
 */
package com.vmware.h4.common.event.model;

import com.vmware.h4.common.api.event.EventType;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Common event format with the following fields.
 *
 *   1. timestamp (in epoch time, the number of milliseconds since January 1, 1970)
 *   2. eventType (enum)
 *   3. logLevel (error, warn, info)
 *   4. serverInstanceId (uuid of the server instance publishing this)
 *   5. opId (id of the operation associated with the event)
 *   6. resourceId (id of the resource associated with the event)
 *   7. description (human readable description of the event)
 *   8. details (additional details of the event, kept sorted by key)
 *   9. ownerOrg The organization which originated this event; a null value is replaced by "System"
 *   10. userId (Optional) The user's login associated with this event
 */

public class Event {
    /**
     * toCommonFormat removes the details entry with this key when asked to exclude stack traces.
     */
    public static final String DETAILS_STACKTRACE = "stacktrace";
    public static final String DETAILS_ERROR = "error";
    public static final String SYSTEM = "System";

    public final long timestamp;
    public final EventType eventType;
    public final LogLevel logLevel;
    public final UUID serverInstanceId;
    public final String opId;
    public final String resourceId;
    public final String description;
    /**
     * The reference is final, but the map is this instance's own TreeMap copy of the caller's
     * details.
     */
    public final Map<String, Object> details;
    public final String ownerOrg;
    public final String userId;

    /**
     * Uses the "System" owner and no user.
     */
    public Event(EventType eventType, LogLevel logLevel, UUID serverInstanceId, String opId, String resourceId,
                 String description, Map<String, Object> details) {
        this(eventType, logLevel, serverInstanceId, opId, resourceId, description, details, SYSTEM, null);
    }

    /**
     * The timestamp is taken from System.currentTimeMillis when the event is built.
     */
    public Event(EventType eventType, LogLevel logLevel, UUID serverInstanceId, String opId, String resourceId,
                 String description, Map<String, Object> details, String ownerOrg, String userId) {
        this(System.currentTimeMillis(),
                eventType,
                logLevel,
                serverInstanceId,
                opId,
                resourceId,
                description,
                details,
                ownerOrg,
                userId);
    }

    /**
     * The only constructor that accepts an explicit timestamp, used by withTimestamp. details must
     * be non-null, since TreeMap.putAll throws on null, and its keys must be non-null and mutually
     * comparable.
     */
    private Event(long timestamp,
                  EventType eventType, LogLevel logLevel, UUID serverInstanceId, String opId,
                  String resourceId, String description, Map<String, Object> details,
                  String ownerOrg, String userId) {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.logLevel = logLevel;
        this.serverInstanceId = serverInstanceId;
        this.opId = opId;
        this.resourceId = resourceId;
        this.description = description;
        // Copying also isolates the event from later changes to the caller's map.
        this.details = new TreeMap<>(); // keep details sorted
        this.details.putAll(details);
        this.ownerOrg = ownerOrg != null ? ownerOrg : SYSTEM;
        this.userId = userId;
    }

    /**
     * Keeps every other field and re-copies the details.
     */
    public Event withTimestamp(long timestamp) {
        return new Event(timestamp, eventType, logLevel, serverInstanceId, opId, resourceId, description, details,
                ownerOrg, userId);
    }


    /**
     * Goes through the public constructor, so the new event gets the current time rather than this
     * event's timestamp; withOwnerOrg and withUserId do the same.
     */
    public Event withDetails(Map<String, Object> details) {
        return new Event(eventType, logLevel, serverInstanceId, opId, resourceId, description, details,
                ownerOrg, userId);
    }

    public Event withOwnerOrg(String ownerOrg) {
        return new Event(eventType, logLevel, serverInstanceId, opId, resourceId, description, details,
                ownerOrg != null ? ownerOrg : SYSTEM, userId);
    }

    public Event withUserId(String userId) {
        return new Event(eventType, logLevel, serverInstanceId, opId, resourceId, description, details,
                ownerOrg, userId);
    }

    /**
     * The category depends only on the event type, resolved by EventCategory.
     */
    public EventCategory getCategory() {
        return EventCategory.getCategory(eventType);
    }

    public String toCommonFormat() {
        return toCommonFormat(false);
    }

    /**
     * The stack trace is dropped only when the flag is set and the level is error or warn, so info
     * events keep it even when the flag is set. The removal works on a copy, leaving this event's
     * details unchanged.
     */
    public String toCommonFormat(boolean excludeStacktrace) {
        StringBuilder sb = new StringBuilder();
        String detailsStr;
        if (excludeStacktrace && (logLevel == LogLevel.error || logLevel == LogLevel.warn)) {
            Map<String, Object> detailsCopy = new TreeMap<>();
            detailsCopy.putAll(details);
            detailsCopy.remove("stacktrace");
            detailsStr = detailsCopy.toString();
        } else {
            detailsStr = details.toString();
        }
        // Produces, for example, "[<type>][error][1234][<uuid>][op1][res1] Disk full, Details:
        // {error=x}", with details in key order.
        return sb.append("[").append(eventType).append("]")
                .append("[").append(logLevel).append("]")
                .append("[").append(timestamp).append("]")
                .append("[").append(serverInstanceId).append("]")
                .append("[").append(opId).append("]")
                .append("[").append(resourceId).append("]")
                .append(" ").append(description)
                .append(", Details: ").append(detailsStr).toString();
    }

    /**
     * The timestamp is part of equality, so two events with the same content made in different
     * milliseconds are unequal; details are compared as maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Event event = (Event) o;
        return timestamp == event.timestamp &&
                eventType == event.eventType &&
                logLevel == event.logLevel &&
                Objects.equals(serverInstanceId, event.serverInstanceId) &&
                Objects.equals(opId, event.opId) &&
                Objects.equals(resourceId, event.resourceId) &&
                Objects.equals(description, event.description) &&
                Objects.equals(details, event.details) &&
                Objects.equals(ownerOrg, event.ownerOrg) &&
                Objects.equals(userId, event.userId);
    }

    /**
     * Hashes the same fields equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timestamp, eventType, logLevel, serverInstanceId, opId, resourceId, description, details,
                ownerOrg,userId);
    }

    @Override
    public String toString() {
        return "Event{" +
                "timestamp=" + timestamp +
                ", eventType=" + eventType +
                ", logLevel=" + logLevel +
                ", serverInstanceId=" + serverInstanceId +
                ", opId='" + opId + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", description='" + description + '\'' +
                ", details=" + details +
                ", ownerOrg='" + ownerOrg + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }

    /**
     * The lowercase constant names appear verbatim in toCommonFormat and toString output.
     */
    public enum LogLevel {
        info, warn, error
    }
}
