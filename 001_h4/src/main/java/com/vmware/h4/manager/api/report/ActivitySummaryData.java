package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Activity summary report for a period.
 */
@Since("4.6")
public class ActivitySummaryData {
    /**
     * Local site ID.
     */
    public final String site;

    /**
     * Summary start time in UTC in milliseconds.
     */
    public final long start;

    /**
     * Summary end time in UTC in milliseconds.
     */
    public final long end;

    /**
     * The time this report was generated in UTC in milliseconds.
     */
    public final long generatedOn;

    /**
     * Summary of new, deleted, active, migrated and test failovers executed over
     * protections.
     */
    public final ProtectionSummaryData protectionSummary;

    /**
     * Summary of data transferred.
     */
    public final ResourceConsumptionData dataSummary;

    /**
     * Summary of new, deleted and migrated active migrations.
     */
    public final MigrationSummaryData migrationSummary;

    /**
     * Constructs a new {@link ActivitySummaryData}
     *
     * @param site The ID of the site for which data was generated.
     * @param start The start time in UTC in milliseconds, of the time period over
     * which the data was generated.
     * @param end The end of the time period over which the data was generated.
     * @param generatedOn The time the report was generated
     * @param protectionSummary protection summary
     * @param dataSummary data summary
     * @param migrationSummary migration summary
     */
    @JsonCreator
    public ActivitySummaryData(@JsonProperty("site") String site,
                               @JsonProperty("start") long start,
                               @JsonProperty("end") long end,
                               @JsonProperty("generatedOn") long generatedOn,
                               @JsonProperty("protectionSummary") ProtectionSummaryData protectionSummary,
                               @JsonProperty("dataSummary") ResourceConsumptionData dataSummary,
                               @JsonProperty("migrationSummary") MigrationSummaryData migrationSummary) {
        // Fields are stored as given, without checks: site and the three summaries may be null,
        // and nothing requires start to be at or before end. Assigning migrationSummary before
        // dataSummary has no effect, since the fields are independent.
        this.site = site;
        this.start = start;
        this.end = end;
        this.generatedOn = generatedOn;
        this.protectionSummary = protectionSummary;
        this.migrationSummary = migrationSummary;
        this.dataSummary = dataSummary;
    }

    /**
     * getClass() rather than instanceof, so an instance of a subclass never equals an instance of
     * this class. Objects.equals lets the nullable fields match when both are null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActivitySummaryData that = (ActivitySummaryData) o;
        return start == that.start &&
               end == that.end &&
               generatedOn == that.generatedOn &&
               Objects.equals(site, that.site) &&
               Objects.equals(protectionSummary, that.protectionSummary) &&
               Objects.equals(dataSummary, that.dataSummary) &&
               Objects.equals(migrationSummary, that.migrationSummary);
    }

    @Override
    public int hashCode() {
        // This must hash exactly the fields that equals compares, or equal reports could land in
        // different hash buckets.
        return Objects.hash(site, start, end, generatedOn, protectionSummary, dataSummary, migrationSummary);
    }

    @Override
    public String toString() {
        // The output is labelled ActivitySummaryReport, not the class name. Nested summaries print
        // through their own toString, or as "null".
        return "ActivitySummaryReport{" +
                "site='" + site + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", generatedOn=" + generatedOn +
                ", protectionSummary=" + protectionSummary +
                ", dataSummary=" + dataSummary +
                ", migrationSummary=" + migrationSummary +
                '}';
    }
}
