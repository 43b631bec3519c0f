package com.vmware.h4.replicator.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

/**
 * Telemetry record for one autonomous edge: its id and the node version the edge reports.
 */
public class AutonomousEdgeData implements TelemetryData {
   public final String id;

   public final String version;

   public AutonomousEdgeData(String id, String version) {
      this.id = id;
      this.version = version;
   }

   @Override
   public String toString() {
      return "AutonomousEdgeData{" +
         "id='" + id + '\'' +
         ", version='" + version + '\'' +
         '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      AutonomousEdgeData that = (AutonomousEdgeData) o;
      return Objects.equals(id, that.id) && Objects.equals(version, that.version);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, version);
   }

   public String getModelId() {
      return id;
   }

   /**
    * Only id goes through the helper; the version is copied unchanged.
    */
   @Override
   public AutonomousEdgeData sanitize(TelemetryHelper helper) {
      return new AutonomousEdgeData(helper.obfuscateUuid(id), version);
   }
}
