/*
 * Holds, per summary category, the set of replication ids that fall into it, read from JSON
 * through the annotated constructor, and reduces them to counts with toReplicationsSummary.
 * Because each category is a Set, an id listed twice within one category is counted once, while
 * the same id may still appear in several categories.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

/**
 * Ids of replication belonging to respective categories to be aggregated for the summary
 */
public class ReplicationsSummaryIds {

    public final Set<String> rpoViolations;
    public final Set<String> failedOver;
    public final Set<String> failedBack;
    public final Set<String> warnings;
    public final Set<String> errors;
    /**
     * Filled from the JSON key totalCount, not all, and printed under that name by toString.
     */
    public final Set<String> all;

    /**
     * No null check is made, so a JSON key that is missing leaves the matching field null.
     */
    @JsonCreator
    public ReplicationsSummaryIds(
            @JsonProperty("rpoViolations") final Set<String> rpoViolations,
            @JsonProperty("failedOver") final Set<String> failedOver,
            @JsonProperty("failedBack") final Set<String> failedBack,
            @JsonProperty("warnings") final Set<String> warnings,
            @JsonProperty("errors") final Set<String> errors,
            @JsonProperty("totalCount") final Set<String> all) {
        this.rpoViolations = rpoViolations;
        this.failedOver = failedOver;
        this.failedBack = failedBack;
        this.warnings = warnings;
        this.errors = errors;
        this.all = all;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        final ReplicationsSummaryIds that = (ReplicationsSummaryIds) o;
        return Objects.equals(rpoViolations, that.rpoViolations) &&
                Objects.equals(failedOver, that.failedOver) &&
                Objects.equals(failedBack, that.failedBack) &&
                Objects.equals(warnings, that.warnings) &&
                Objects.equals(errors, that.errors) &&
                Objects.equals(all, that.all);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rpoViolations, failedOver, failedBack, warnings, errors, all);
    }

    @Override
    public String toString() {
        return "ReplicationsSummaryIds{" +
                "rpoViolations=" + rpoViolations +
                ", failedOver=" + failedOver +
                ", failedBack=" + failedBack +
                ", warnings=" + warnings +
                ", errors=" + errors +
                ", totalCount=" + all +
                '}';
    }

    /**
     * Passes each set's size in declaration order, with all last; for example rpoViolations {a,b}
     * and all {a,b,c,d} give 2 and 4. Every set must be non-null, since size() is called on each.
     */
    public ReplicationsSummary toReplicationsSummary() {
        return new ReplicationsSummary(rpoViolations.size(), failedOver.size(), failedBack.size(), warnings.size(), errors.size(), all.size());
    }
}
