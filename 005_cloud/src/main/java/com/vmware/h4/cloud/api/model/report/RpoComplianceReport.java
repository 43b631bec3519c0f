/*
 * Top-level RPO compliance report for one site. It holds a list of organization reports covering a
 * start-to-end window, plus the time the report was generated. Its shape matches
 * ActivitySummaryReport, but it uses an ordered list of org reports instead of a map keyed by
 * name, so the order of orgs counts in equals.
 */
package com.vmware.h4.cloud.api.model.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.4")
public class RpoComplianceReport {
   public final String site;
   public final List<OrgRpoComplianceReport> orgReports;
   public final long start;
   public final long end;
   public final long generatedOn;

   @JsonCreator
   public RpoComplianceReport(
         @JsonProperty("site") String site,
         @JsonProperty("orgReports") List<OrgRpoComplianceReport> orgReports,
         @JsonProperty("start") long start,
         @JsonProperty("end") long end,
         @JsonProperty("generatedOn") long generatedOn) {
      // Assigns site last, not in parameter order. Each field is independent, so the order has no
      // effect.
      this.orgReports = orgReports;
      this.start = start;
      this.end = end;
      this.generatedOn = generatedOn;
      this.site = site;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      RpoComplianceReport that = (RpoComplianceReport) o;
      // The three longs are compared first. The final list comparison walks every org report and
      // each protection report inside it.
      return start == that.start &&
            end == that.end &&
            generatedOn == that.generatedOn &&
            Objects.equals(site, that.site) &&
            Objects.equals(orgReports, that.orgReports);
   }

   @Override
   public int hashCode() {
      // Hashes the same five fields equals compares. The nested list hash reaches down into every
      // org and protection report.
      return Objects.hash(site, orgReports, start, end, generatedOn);
   }

   @Override
   public String toString() {
      return "RpoComplianceReport{" +
            "site='" + site + '\'' +
            ", orgReports=" + orgReports +
            ", start=" + start +
            ", end=" + end +
            ", generatedOn=" + generatedOn +
            '}';
   }
}
