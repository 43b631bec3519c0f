/*
 * Immutable Jackson-bound value describing an advisory: an id, a display window given by two Long
 * values, a message, a priority, a source and a target id. All seven fields take part in equals,
 * hashCode and toString, so two advisories are equal only when every field matches.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.5")
public class Advisory {
    public final String id;
    /**
     * A wrapper Long rather than a long lets either bound be null when the JSON leaves it out.
     */
    public final Long displayStart;
    public final Long displayEnd;
    public final String message;
    public final Priority priority;
    public final String source;
    public final String targetId;

    @JsonCreator
    public Advisory(@JsonProperty("id") String id,
                    @JsonProperty("displayStart") Long displayStart,
                    @JsonProperty("displayEnd") Long displayEnd,
                    @JsonProperty("message") String message,
                    @JsonProperty("priority") Priority priority,
                    @JsonProperty("source") String source,
                    @JsonProperty("targetId") String targetId) {
        this.id = id;
        this.displayStart = displayStart;
        this.displayEnd = displayEnd;
        this.message = message;
        this.priority = priority;
        this.source = source;
        this.targetId = targetId;
    }

    /**
     * By default, Jackson maps a JSON string to a constant by exact name, so "CRITICAL" is
     * accepted and other spellings are not.
     */
    public enum Priority {
        MANDATORY, CRITICAL, IMPORTANT, NOTICE
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Advisory advisory = (Advisory) o;
        return Objects.equals(id, advisory.id) &&
                Objects.equals(displayStart, advisory.displayStart) &&
                Objects.equals(displayEnd, advisory.displayEnd) &&
                Objects.equals(message, advisory.message) &&
                priority == advisory.priority &&
                Objects.equals(source, advisory.source) &&
                Objects.equals(targetId, advisory.targetId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, displayStart, displayEnd, message, priority, source, targetId);
    }

    @Override
    public String toString() {
        // Every value, including the numeric bounds and the priority, is wrapped in single quotes,
        // so a null prints as 'null'.
        return "Advisory{" +
                "id='" + id + '\'' +
                ", displayStart='" + displayStart + '\'' +
                ", displayEnd='" + displayEnd + '\'' +
                ", message='" + message + '\'' +
                ", priority='" + priority + '\'' +
                ", source='" + source + '\'' +
                ", targetId='" + targetId + '\'' +
                '}';
    }
}
