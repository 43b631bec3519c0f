package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class L2VpnServerSessionData implements TelemetryData {

   public final String id;
   public final String edgeId;
   public final int numberOfStretchNetworks;
   public final String status;

   public L2VpnServerSessionData(String id, String edgeId, int numberOfStretchNetworks, String status) {
      this.id = id;
      this.edgeId = edgeId;
      this.numberOfStretchNetworks = numberOfStretchNetworks;
      this.status = status;
   }

   @Override
   public String toString() {
      return "L2VpnServerSessionData{" +
              "id='" + id + '\'' +
              ", edgeId='" + edgeId + '\'' +
              ", numberOfStretchNetworks=" + numberOfStretchNetworks +
              ", status='" + status + '\'' +
              '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      L2VpnServerSessionData that = (L2VpnServerSessionData) o;
      // Compares the int with == and the three strings with Objects.equals, matching the four
      // fields hashCode uses.
      return numberOfStretchNetworks == that.numberOfStretchNetworks &&
              Objects.equals(id, that.id) &&
              Objects.equals(edgeId, that.edgeId) &&
              Objects.equals(status, that.status);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, edgeId, numberOfStretchNetworks, status);
   }

   public String getModelId() {
      return id;
   }

   @Override
   public L2VpnServerSessionData sanitize(TelemetryHelper telemetryHelper) {
      // Yields a new object and leaves this one unchanged. Because id is replaced, getModelId on
      // the copy returns the helper's value for id, not the original.
      return new L2VpnServerSessionData(
          telemetryHelper.obfuscateUuid(this.id),
          telemetryHelper.obfuscateUuid(this.edgeId),
          this.numberOfStretchNetworks,
          this.status
      );
   }
}
