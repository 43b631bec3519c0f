/*
 * Configuration a telemetry service reads to build its upload client; the interval is in
 * milliseconds.
 */
package com.vmware.h4.common.telemetry;

public interface TelemetrySettings {
   boolean isTelemetryEnabled();

   String getCollectorId();

   String getInstanceId();

   String getProductPrefix();

   String getTelemetryEnv();

   long getUploadInterval();

}
