/*
 * RPO compliance entry for a single replication. It records the VM and vApp being protected, the
 * source org and site, the destination site, whether the replication is alive, and the periods
 * when RPO was violated. Lists of these entries fill the cloud and on-premises lists of
 * OrgRpoComplianceReport. Equality of those lists depends on equals here, which compares all ten
 * fields.
 */
package com.vmware.h4.cloud.api.model.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.manager.api.report.TimePeriod;

import java.util.List;
import java.util.Objects;

@Since("4.4")
public class ProtectionRpoComplianceReport {
   public final String replicationId;
   public final String vmId;
   public final String vmName;
   public final String vappId;
   public final String vappName;
   public final String sourceOrg;
   public final String sourceSite;
   public final String destinationSite;
   /**
    * A primitive, so it is never null and is compared with == in equals.
    */
   public final boolean isAlive;
   /**
    * Holds TimePeriod entries in order. equals relies on List.equals, so reordered periods, or
    * null versus an empty list, make two entries unequal.
    */
   public final List<TimePeriod> rpoViolationPeriods;

   /**
    * Assigns all ten properties as given. The violation list is kept by reference, not copied.
    */
   @JsonCreator
   public ProtectionRpoComplianceReport(
         @JsonProperty("replicationId") String replicationId,
         @JsonProperty("vmId") String vmId,
         @JsonProperty("vmName") String vmName,
         @JsonProperty("vappId") String vappId,
         @JsonProperty("vappName") String vappName,
         @JsonProperty("sourceOrg") String sourceOrg,
         @JsonProperty("sourceSite") String sourceSite,
         @JsonProperty("destinationSite") String destinationSite,
         @JsonProperty("isAlive") boolean isAlive,
         @JsonProperty("rpoViolationPeriods") List<TimePeriod> rpoViolationPeriods) {
      this.replicationId = replicationId;
      this.vmId = vmId;
      this.vmName = vmName;
      this.vappId = vappId;
      this.vappName = vappName;
      this.sourceOrg = sourceOrg;
      this.sourceSite = sourceSite;
      this.destinationSite = destinationSite;
      this.isAlive = isAlive;
      this.rpoViolationPeriods = rpoViolationPeriods;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ProtectionRpoComplianceReport that = (ProtectionRpoComplianceReport) o;
      // The boolean is checked with a plain == before the nine Objects.equals calls on strings and
      // the list.
      return isAlive == that.isAlive &&
            Objects.equals(replicationId, that.replicationId) &&
            Objects.equals(vmId, that.vmId) &&
            Objects.equals(vmName, that.vmName) &&
            Objects.equals(vappId, that.vappId) &&
            Objects.equals(vappName, that.vappName) &&
            Objects.equals(sourceOrg, that.sourceOrg) &&
            Objects.equals(sourceSite, that.sourceSite) &&
            Objects.equals(destinationSite, that.destinationSite) &&
            Objects.equals(rpoViolationPeriods, that.rpoViolationPeriods);
   }

   @Override
   public int hashCode() {
      // Hashes the same ten fields that equals compares. isAlive is boxed by Objects.hash.
      return Objects.hash(
            replicationId,
            vmId,
            vmName,
            vappId,
            vappName,
            sourceOrg,
            sourceSite,
            destinationSite,
            isAlive,
            rpoViolationPeriods);
   }

   /**
    * Every string field is quoted, so null and empty values can be told apart in logs. The list
    * prints through its own toString.
    */
   @Override
   public String toString() {
      return "ProtectionRpoComplianceReport{" +
            "replicationId='" + replicationId + '\'' +
            ", vmId='" + vmId + '\'' +
            ", vmName='" + vmName + '\'' +
            ", vappId='" + vappId + '\'' +
            ", vappName='" + vappName + '\'' +
            ", sourceOrg='" + sourceOrg + '\'' +
            ", sourceSite='" + sourceSite + '\'' +
            ", destinationSite='" + destinationSite + '\'' +
            ", isAlive=" + isAlive +
            ", rpoViolationPeriods=" + rpoViolationPeriods +
            '}';
   }
}
