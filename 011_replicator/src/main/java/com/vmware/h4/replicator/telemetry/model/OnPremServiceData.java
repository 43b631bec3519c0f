/*
 * Immutable telemetry record describing the on-prem service: its id, build version and timestamp,
 * vCenter version, two nullable data-engine flags, and actualId. equals, hashCode and toString
 * cover all seven fields. sanitize returns a copy whose id goes through the helper.
 */
package com.vmware.h4.replicator.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class OnPremServiceData implements TelemetryData {
   public final String id;

   public final String buildVersion;

   /**
    * Build timestamp as a long, which the provider takes from ProductVersion.BUILD_TIMESTAMP.
    */
   public final long buildDate;

   /**
    * Null when no vCenter version could be read.
    */
   public final String vcVersion;

   /**
    * Boolean rather than boolean, so null can mean the data-engine info was not obtained, distinct
    * from false.
    */
   public final Boolean h4dmDataEngineEnabled;

   public final Boolean hbrsrvDataEngineEnabled;

   /**
    * The provider fills this with the same value as id.
    */
   public final String actualId;

   public OnPremServiceData(
      String id,
      String buildVersion,
      long buildDate,
      String vcVersion,
      Boolean h4dmDataEngineEnabled,
      Boolean hbrsrvDataEngineEnabled,
      String actualId) {
      this.id = id;
      this.buildVersion = buildVersion;
      this.buildDate = buildDate;
      this.vcVersion = vcVersion;
      this.h4dmDataEngineEnabled = h4dmDataEngineEnabled;
      this.hbrsrvDataEngineEnabled = hbrsrvDataEngineEnabled;
      this.actualId = actualId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      OnPremServiceData that = (OnPremServiceData) o;
      // buildDate is a primitive, so it is compared with ==; the nullable fields use
      // Objects.equals, which treats two nulls as equal.
      return buildDate == that.buildDate
         && Objects.equals(id, that.id)
         && Objects.equals(buildVersion, that.buildVersion)
         && Objects.equals(vcVersion, that.vcVersion)
         && Objects.equals(h4dmDataEngineEnabled, that.h4dmDataEngineEnabled)
         && Objects.equals(hbrsrvDataEngineEnabled, that.hbrsrvDataEngineEnabled)
         && Objects.equals(actualId, that.actualId);
   }

   @Override
   public String toString() {
      return "OnPremServiceData{" +
         "id='" + id + '\'' +
         ", buildVersion='" + buildVersion + '\'' +
         ", buildDate=" + buildDate +
         ", vcVersion=" + vcVersion +
         ", h4dmDataEngineEnabled=" + h4dmDataEngineEnabled +
         ", hbrsrvDataEngineEnabled=" + hbrsrvDataEngineEnabled +
         ", actualId=" + actualId +
         '}';
   }

   @Override
   public int hashCode() {
      return Objects.hash(id,
                          buildVersion,
                          buildDate,
                          vcVersion,
                          h4dmDataEngineEnabled,
                          hbrsrvDataEngineEnabled,
                          actualId);
   }

   public String getModelId() {
      return id;
   }

   @Override
   public OnPremServiceData sanitize(TelemetryHelper helper) {
      // Only id is passed through the helper; every other field, actualId included, is copied
      // unchanged.
      return new OnPremServiceData(helper.obfuscateUuid(id),
                                   buildVersion,
                                   buildDate,
                                   vcVersion,
                                   h4dmDataEngineEnabled,
                                   hbrsrvDataEngineEnabled,
                                   actualId);
   }
}
