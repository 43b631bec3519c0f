/*
 * Activity summary report for one site, returned as JSON. A map keyed by org name holds an
 * ActivitySummaryData per key, covering a start-to-end window, and the report is stamped with its
 * generation time. All five fields are final and set by the Jackson constructor. equals and
 * hashCode both cover every field.
 */
package com.vmware.h4.cloud.api.model.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.manager.api.report.ActivitySummaryData;

import java.util.Map;
import java.util.Objects;

@Since("4.6")
public class ActivitySummaryReport {
   public final String site;
   /**
    * Map equality in equals compares entries, so a HashMap and a TreeMap holding the same keys and
    * values count as equal.
    */
   public final Map<String, ActivitySummaryData> orgToActivitySummaryData;
   /**
    * The constructor accepts start, end and generatedOn in any order of values and stores them as
    * given.
    */
   public final long start;
   public final long end;
   public final long generatedOn;

   @JsonCreator
   public ActivitySummaryReport(
         @JsonProperty("site") String site,
         @JsonProperty("orgToActivitySummaryData") Map<String, ActivitySummaryData> orgToActivitySummaryData,
         @JsonProperty("start") long start,
         @JsonProperty("end") long end,
         @JsonProperty("generatedOn") long generatedOn) {
      this.site = site;
      this.orgToActivitySummaryData = orgToActivitySummaryData;
      this.start = start;
      this.end = end;
      this.generatedOn = generatedOn;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ActivitySummaryReport that = (ActivitySummaryReport) o;
      // The three long comparisons run first, before the string and map comparisons.
      return start == that.start &&
            end == that.end &&
            generatedOn == that.generatedOn &&
            Objects.equals(site, that.site) &&
            Objects.equals(orgToActivitySummaryData, that.orgToActivitySummaryData);
   }

   @Override
   public int hashCode() {
      return Objects
            .hash(site, orgToActivitySummaryData, start, end, generatedOn);
   }

   @Override
   public String toString() {
      return "ActivitySummaryReport{" +
            "site='" + site + '\'' +
            ", orgToActivitySummaryData=" + orgToActivitySummaryData +
            ", start=" + start +
            ", end=" + end +
            ", generatedOn=" + generatedOn +
            '}';
   }
}
