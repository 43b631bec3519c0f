package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Protection summary report for a period.
 */
@Since("4.6")
public class ProtectionSummaryData {
    /**
     * Number of new protections in the time frame.
     */
    public final long newProtections;

    /**
     * Number of deleted protections in the time frame.
     */
    public final long deletedProtections;

    /**
     * Number of test failovers executed.
     */
    public final long tests;

    /**
     * Number of failovers executed.
     */
    public final long failovers;

    /**
     * Number of protections migrated in the time frame.
     */
    @Since("4.7")
    public final Long migrated;

    /**
     * Number of active protections.
     */
    public final long activeProtections;

    /**
     * Constructs a new {@link ProtectionSummaryData}
     *
     * @param newProtections Number of new protections in the time frame
     * @param deletedProtections Number of deleted protections in the time frame
     * @param tests Number of test failovers executed in the time frame
     * @param failovers Number of failovers executed in the time frame
     * @param migrated Number of protections migrated in the time frame
     * @param activeProtections Number of active protections
     */
    @JsonCreator
    public ProtectionSummaryData(@JsonProperty("newProtections") long newProtections,
                                 @JsonProperty("deletedProtections") long deletedProtections,
                                 @JsonProperty("tests") long tests,
                                 @JsonProperty("failovers") long failovers,
                                 @JsonProperty("migrated") Long migrated,
                                 @JsonProperty("activeProtections") long activeProtections) {
        // The primitive counts default to 0 when absent from the JSON. migrated is a boxed Long,
        // marked @Since 4.7 while the rest are 4.6, so it can stay null when a payload leaves it
        // out.
        this.newProtections = newProtections;
        this.deletedProtections = deletedProtections;
        this.tests = tests;
        this.failovers = failovers;
        // Stored as given. Null is kept and is distinct from 0.
        this.migrated = migrated;
        this.activeProtections = activeProtections;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProtectionSummaryData that = (ProtectionSummaryData) o;
        // Objects.equals handles a null migrated: two nulls are equal, but null and 0 are not.
        return newProtections == that.newProtections &&
               deletedProtections == that.deletedProtections &&
               tests == that.tests &&
               failovers == that.failovers &&
               Objects.equals(migrated, that.migrated) &&
               activeProtections == that.activeProtections;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals. A null migrated hashes as 0 inside Objects.hash.
        return Objects.hash(newProtections, deletedProtections, tests, failovers, migrated,
                activeProtections);
    }

    @Override
    public String toString() {
        // Prints "migrated=null" when the value is absent. The output is labelled
        // ProtectionSummaryReport.
        return "ProtectionSummaryReport{" +
                "newProtections=" + newProtections +
                ", deletedProtections=" + deletedProtections +
                ", tests=" + tests +
                ", failovers=" + failovers +
                ", migrated=" + migrated +
                ", activeProtections=" + activeProtections +
                '}';
    }
}
