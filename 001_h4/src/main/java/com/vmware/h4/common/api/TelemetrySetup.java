/*
 * Immutable Jackson value that records whether telemetry is on, plus an optional environment
 * string. A null or missing enabled flag becomes false, so equals and hashCode compare a plain
 * boolean together with the environment.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class TelemetrySetup {

   public final boolean enabled;
   public final String environment;

   /**
    * For callers with no environment; environment stays null.
    */
   public TelemetrySetup(Boolean enabled) {
      this(enabled, null);
   }

   @JsonCreator
   public TelemetrySetup(
         @JsonProperty("enabled") Boolean enabled,
         @JsonProperty("environment") String environment) {
      // Defaults to false instead of unboxing, so a body without "enabled", or with null, does not
      // throw here.
      this.enabled = enabled != null ? enabled : false;
      this.environment = environment;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TelemetrySetup that = (TelemetrySetup) o;
      return Objects.equals(environment, that.environment) &&
            Objects.equals(this.enabled, that.enabled);
   }

   @Override
   public int hashCode() {
      return Objects.hash(enabled, environment);
   }

   @Override
   public String toString() {
      return "TelemetrySetup{"
             + "enabled=" + enabled
             + "environment=" + environment + '}';
   }
}
