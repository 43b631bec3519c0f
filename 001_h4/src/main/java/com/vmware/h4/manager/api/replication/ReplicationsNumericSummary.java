/*
 * Immutable set of six replication counts, including a total, exchanged as JSON through the
 * @JsonCreator constructor. The values are stored exactly as passed: nothing checks that they are
 * non-negative or that totalCount relates to the other counts. equals and hashCode cover all six
 * fields, so two summaries match only when every count matches.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.4")
public class ReplicationsNumericSummary {
   public final int rpoViolations;
   public final int failedOver;
   public final int failedBack;
   public final int warnings;
   public final int errors;
   public final int totalCount;

   /**
    * With Jackson's default configuration, any count missing from the JSON arrives as 0, because
    * the parameters are primitive ints.
    */
   @JsonCreator
   public ReplicationsNumericSummary(
         @JsonProperty("rpoViolations") final int rpoViolations,
         @JsonProperty("failedOver") final int failedOver,
         @JsonProperty("failedBack") final int failedBack,
         @JsonProperty("warnings") final int warnings,
         @JsonProperty("errors") final int errors,
         @JsonProperty("totalCount") final int totalCount) {
      this.rpoViolations = rpoViolations;
      this.failedOver = failedOver;
      this.failedBack = failedBack;
      this.warnings = warnings;
      this.errors = errors;
      this.totalCount = totalCount;
   }

   /**
    * The label printed is ReplicationsSummary rather than the class name, which matters when
    * searching logs for this output.
    */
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

   /**
    * Equal only when all six counts match exactly. The class check means subclasses never compare
    * equal.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReplicationsNumericSummary that = (ReplicationsNumericSummary) o;
      return rpoViolations == that.rpoViolations &&
            failedOver == that.failedOver &&
            failedBack == that.failedBack &&
            warnings == that.warnings &&
            errors == that.errors &&
            totalCount == that.totalCount;
   }

   @Override
   public int hashCode() {
      return Objects.hash(rpoViolations, failedOver, failedBack, warnings, errors, totalCount);
   }
}
