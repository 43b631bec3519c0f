/*
 * Health report for a tunnel service that adds no state of its own. Its Jackson constructor binds
 * each JSON property by name and passes all thirteen values, unchanged and in the same order, to
 * the HealthInfo constructor, which holds them. The class carries the version tag 4.1.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import java.util.UUID;

@Since("4.1")
public class TunnelHealthInfo extends HealthInfo {
   /**
    * buildDate and currentTime are primitive long, so under Jackson's default settings an absent
    * property becomes 0. serviceBootTimestamp and applianceBootTimestamp are Long and can stay
    * null.
    */
   @JsonCreator
   public TunnelHealthInfo(
         @JsonProperty("productName") String productName,
         @JsonProperty("buildVersion") String buildVersion,
         @JsonProperty("buildDate") long buildDate,
         @JsonProperty("instanceId") UUID instanceId,
         @JsonProperty("runtimeId") UUID runtimeId,
         @JsonProperty("currentTime") long currentTime,
         @JsonProperty("address") String address,
         @JsonProperty("lsError") ApiError lsError,
         @JsonProperty("dbError") ApiError dbError,
         @JsonProperty("ntpError") ApiError ntpError,
         @JsonProperty("diskUsage") DiskUsage diskUsage,
         @JsonProperty("serviceBootTimestamp") Long serviceBootTimestamp,
         @JsonProperty("applianceBootTimestamp") Long applianceBootTimestamp
   ) {
      super(productName, buildVersion, buildDate, instanceId, runtimeId, currentTime, address,
            lsError, dbError, ntpError, diskUsage, serviceBootTimestamp, applianceBootTimestamp);
   }
}
