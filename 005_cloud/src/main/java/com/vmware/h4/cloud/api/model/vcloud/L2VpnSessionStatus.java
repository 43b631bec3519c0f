/*
 * Reports an L2VPN session's state as a runtime status value plus an optional failure reason, both
 * read from JSON by Jackson through the constructor.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * L2VPN session status
 */
@Since("4.2")
public class L2VpnSessionStatus {

   /** Session runtime status */
   public enum RuntimeStatus {
      /**
       * A switch over this enum needs a case or a default for each of the four values.
       */
      UP, DOWN, INVALID, UNKNOWN
   }

   /**
    * This is free text and may be null; equality treats two null reasons as equal.
    */
   public final String failureReason;

   public final RuntimeStatus runtimeStatus;

   @JsonCreator
   public L2VpnSessionStatus(@JsonProperty("failureReason") String failureReason,
         @JsonProperty("runtimeStatus") RuntimeStatus runtimeStatus) {
      this.failureReason = failureReason;
      this.runtimeStatus = runtimeStatus;
   }

   @Override
   public int hashCode() {
      return Objects.hash(failureReason, runtimeStatus);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      if (getClass() != obj.getClass()) {
         return false;
      }

      L2VpnSessionStatus other = (L2VpnSessionStatus) obj;
      // The enum is compared with ==, which also works when either status is null.
      return Objects.equals(failureReason, other.failureReason) && runtimeStatus == other.runtimeStatus;
   }

   @Override
   public String toString() {
      return "L2VpnSessionStatus {failureReason=" + failureReason + ", runtimeStatus=" + runtimeStatus + "}";
   }
}
