/*
 * Extends the common API-call record with the manager's build version and appliance type. One
 * constructor copies the base fields from an existing common record; the other takes every field
 * separately. equals, hashCode and toString cover the inherited fields plus the two added ones.
 */
package com.vmware.h4.manager.telemetry.model;

import java.util.Objects;

public class ApiData extends com.vmware.h4.common.telemetry.model.ApiData {

   public final String buildVersion;

   public final String applianceType;

   /**
    * Copies eleven base fields from baseData. id and timestamp are not copied, so this instance
    * gets whatever the superclass constructor assigns them.
    */
   public ApiData(com.vmware.h4.common.telemetry.model.ApiData baseData, String buildVersion, String applianceType) {
      super(baseData.url,
            baseData.protocol,
            baseData.httpMethod,
            baseData.queryParams,
            baseData.responseCode,
            baseData.acceptHeader,
            baseData.userAgent,
            baseData.opId,
            baseData.effectiveOpId,
            baseData.acceptLang,
            baseData.requestProcessingTime);
      this.buildVersion = buildVersion;
      this.applianceType = applianceType;
   }

   public ApiData(String url, String httpMethod, String protocol, String queryParams,
         int responseCode, String acceptHeader, String userAgent, String opId, String effectiveOpId,
         String acceptLang, long requestProcessingTime, String buildVersion, String applianceType) {
      // This constructor's parameters list httpMethod before protocol, while the superclass takes
      // protocol first; this call reorders them to match.
      super(url,
            protocol,
            httpMethod,
            queryParams,
            responseCode,
            acceptHeader,
            userAgent,
            opId,
            effectiveOpId,
            acceptLang,
            requestProcessingTime);
      this.buildVersion = buildVersion;
      this.applianceType = applianceType;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Requires the same runtime class and equal inherited fields before comparing the two added
      // fields.
      if (!super.equals(o)) return false;
      ApiData apiData = (ApiData) o;
      return Objects.equals(buildVersion, apiData.buildVersion) && Objects.equals(applianceType, apiData.applianceType);
   }

   @Override
   public int hashCode() {
      // Hashes the same parts equals compares, so equal objects get equal hashes.
      return Objects.hash(super.hashCode(), buildVersion, applianceType);
   }

   @Override
   public String toString() {
      return "ApiData{" +
            "id='" + id + '\'' +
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
            ", buildVersion='" + buildVersion + '\'' +
            ", applianceType='" + applianceType + '\'' +
            '}';
   }

   @Override
   public String getModelId() {
      // Uses the inherited id as the model id.
      return id;
   }
}
