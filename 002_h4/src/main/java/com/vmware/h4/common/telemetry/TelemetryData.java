/*
 * Telemetry models expose an id and may sanitize themselves; the default leaves the model
 * unchanged.
 */
package com.vmware.h4.common.telemetry;

public interface TelemetryData {

   String getModelId();

   default TelemetryData sanitize(final TelemetryHelper helper) {
      return this;
   }
}
