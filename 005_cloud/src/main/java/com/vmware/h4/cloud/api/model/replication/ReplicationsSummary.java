/*
 * Immutable set of six replication counters, built by Jackson through the annotated constructor
 * and compared field by field.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ReplicationsSummary {

    /**
     * Each counter is a primitive int, so it is never null; with Jackson's default settings, a
     * counter absent from the JSON arrives as 0.
     */
    public final int rpoViolations;
    public final int failedOver;
    public final int failedBack;
    public final int warnings;
    public final int errors;
    public final int totalCount;

    @JsonCreator
    public ReplicationsSummary(@JsonProperty("rpoViolations") int rpoViolations,
                               @JsonProperty("failedOver") int failedOver,
                               @JsonProperty("failedBack") int failedBack,
                               @JsonProperty("warnings") int warnings,
                               @JsonProperty("errors") int errors,
                               @JsonProperty("totalCount") int totalCount) {
        // Values are stored as given, with no check that they are non-negative or that totalCount
        // bounds the other counters.
        this.rpoViolations = rpoViolations;
        this.failedOver = failedOver;
        this.failedBack = failedBack;
        this.warnings = warnings;
        this.errors = errors;
        this.totalCount = totalCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationsSummary that = (ReplicationsSummary) o;
        // All six counters must match. For example, summaries that differ only in errors, 1 versus
        // 2, are unequal.
        return rpoViolations == that.rpoViolations && failedOver == that.failedOver && failedBack == that.failedBack && warnings == that.warnings && errors == that.errors && totalCount == that.totalCount;
    }

    @Override
    public int hashCode() {
        // Uses the same six counters as equals, so equal summaries always share a hash.
        return Objects.hash(rpoViolations, failedOver, failedBack, warnings, errors, totalCount);
    }

    @Override
    public String toString() {
        return "ReplicationsSummary{" +
                "rpoViolations=" + rpoViolations +
                ", failedOver=" + failedOver +
                ", failedBack=" + failedBack +
                ", warnings=" + warnings +
                ", errors=" + errors +
                ", totalCount=" + totalCount +
                '}';
    }
}
