/*
 * Extends the common ApiData request record with actualUrl, a value held next to the inherited
 * request fields. The copy constructor lifts every inherited field out of an existing base
 * instance and adds actualUrl. sanitize builds a fresh instance in which url, opId and
 * effectiveOpId are replaced by what TelemetryHelper returns for them. equals and hashCode each
 * extend the inherited versions with actualUrl, so the two stay consistent.
 */
package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class ApiData extends com.vmware.h4.common.telemetry.model.ApiData {

   public final String actualUrl;

   /**
    * Reads the eleven request fields straight off apiData, so apiData must be non-null; a null
    * argument fails on the first field access.
    */
   public ApiData(com.vmware.h4.common.telemetry.model.ApiData apiData, String actualUrl) {
      super(apiData.url, apiData.protocol, apiData.httpMethod, apiData.queryParams, apiData.responseCode,
              apiData.acceptHeader, apiData.userAgent, apiData.opId, apiData.effectiveOpId, apiData.acceptLang,
              apiData.requestProcessingTime);
      this.actualUrl = actualUrl;
   }

   public ApiData(String url, String protocol, String httpMethod, String queryParams, int responseCode,
           String acceptHeader, String userAgent, String opId, String effectiveOpId, String acceptLang,
           long requestProcessingTime, String actualUrl) {
      super(url, protocol, httpMethod, queryParams, responseCode, acceptHeader, userAgent, opId, effectiveOpId,
              acceptLang, requestProcessingTime);
      this.actualUrl = actualUrl;
   }

   @Override
   public ApiData sanitize(TelemetryHelper telemetryHelper) {
      // Only url, opId and effectiveOpId pass through the helper. queryParams, userAgent and
      // actualUrl are carried over unchanged, so any change to what leaves the process belongs in
      // this call.
      return new ApiData(telemetryHelper.obfuscateUrl(this.url), protocol, httpMethod, queryParams, responseCode,
              acceptHeader, userAgent, telemetryHelper.obfuscateUuid(opId),
              telemetryHelper.obfuscateUuid(effectiveOpId), acceptLang, requestProcessingTime, actualUrl);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // getClass rather than instanceof means a base ApiData never equals this subclass, even when
      // every inherited field matches.
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      ApiData apiData = (ApiData) o;
      return Objects.equals(actualUrl, apiData.actualUrl);
   }

   @Override
   public int hashCode() {
      // Folds super.hashCode into the hash because equals also requires super.equals; objects that
      // compare equal therefore hash alike.
      return Objects.hash(super.hashCode(), actualUrl);
   }

   @Override
   public String toString() {
      return "ApiData{" +
              "actualUrl='" + actualUrl + '\'' +
              ", id='" + id + '\'' +
              ", timestamp=" + timestamp +
              ", url='" + url + '\'' +
              ", httpMethod='" + httpMethod + '\'' +
              ", protocol='" + protocol + '\'' +
              ", queryParams='" + queryParams + '\'' +
              ", responseCode=" + responseCode +
              ", acceptHeader='" + acceptHeader + '\'' +
              ", userAgent='" + userAgent + '\'' +
              ", opId='" + opId + '\'' +
              ", effectiveOpId='" + effectiveOpId + '\'' +
              ", acceptLang='" + acceptLang + '\'' +
              ", requestProcessingTime=" + requestProcessingTime +
              '}';
   }
}
