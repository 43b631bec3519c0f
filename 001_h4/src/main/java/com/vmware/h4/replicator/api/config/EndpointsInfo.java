/*
 * Pairs a configured and an effective endpoint configuration that Jackson reads from JSON keys of
 * those names. Equality and hash cover both.
 */
package com.vmware.h4.replicator.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class EndpointsInfo {
   public final EndpointConfiguration configured;
   public final EndpointConfiguration effective;

   @JsonCreator
   public EndpointsInfo(
         @JsonProperty("configured") EndpointConfiguration configured,
         @JsonProperty("effective") EndpointConfiguration effective) {
      this.configured = configured;
      this.effective = effective;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Comparing getClass rather than using instanceof means a subclass instance never equals
      // this class, which keeps equals symmetric.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      EndpointsInfo that = (EndpointsInfo) o;
      // Objects.equals counts two nulls as equal; otherwise it defers to the configurations' own
      // equals.
      return Objects.equals(configured, that.configured) &&
            Objects.equals(effective, that.effective);
   }

   @Override
   public int hashCode() {
      return Objects.hash(configured, effective);
   }

   @Override
   public String toString() {
      return "EndpointsInfo{" +
            "configured=" + configured +
            ", effective=" + effective +
            '}';
   }
}
