/*
 * RPO compliance results for one organization. Its per-replication reports are split into a list
 * with cloud destinations and a list with on-premises destinations. Instances are kept in
 * RpoComplianceReport.orgReports and are compared by name and both lists.
 */
package com.vmware.h4.cloud.api.model.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.4")
public class OrgRpoComplianceReport {
   public final String orgName;
   /**
    * List order counts in equals: the same reports in a different order make two org reports
    * unequal.
    */
   public final List<ProtectionRpoComplianceReport> cloudDestinationReports;
   /**
    * A null list and an empty list are not equal under Objects.equals, so the two forms give
    * different results.
    */
   public final List<ProtectionRpoComplianceReport> onPremDestinationReports;

   @JsonCreator
   public OrgRpoComplianceReport(
         @JsonProperty("orgName") String orgName,
         @JsonProperty("cloudDestinationReports") List<ProtectionRpoComplianceReport> cloudDestinationReports,
         @JsonProperty("onPremDestinationReports") List<ProtectionRpoComplianceReport> onPremDestinationReports) {
      this.orgName = orgName;
      this.cloudDestinationReports = cloudDestinationReports;
      this.onPremDestinationReports = onPremDestinationReports;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      OrgRpoComplianceReport that = (OrgRpoComplianceReport) o;
      return Objects.equals(orgName, that.orgName) &&
            Objects.equals(cloudDestinationReports, that.cloudDestinationReports) &&
            Objects.equals(onPremDestinationReports, that.onPremDestinationReports);
   }

   @Override
   public int hashCode() {
      return Objects.hash(orgName, cloudDestinationReports, onPremDestinationReports);
   }

   @Override
   public String toString() {
      return "OrgRpoComplianceReport{" +
            "orgName='" + orgName + '\'' +
            ", cloudDestinationReports=" + cloudDestinationReports +
            ", onPremDestinationReports=" + onPremDestinationReports +
            '}';
   }
}
