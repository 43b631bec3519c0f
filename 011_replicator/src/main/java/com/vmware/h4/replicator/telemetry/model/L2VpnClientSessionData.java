/*
 * Immutable telemetry record for one L2 VPN client session, holding its id, stretched-network
 * count, edge relation and status name; sanitize produces a copy with the id passed through the
 * helper.
 */
package com.vmware.h4.replicator.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class L2VpnClientSessionData implements TelemetryData {
   public final String id;

   /**
    * A count only; the networks themselves are not part of the record.
    */
   public final int numberOfStretchNetworks;

   /**
    * Relation to the owning autonomous edge; sanitize delegates to it, so a null value here throws
    * there.
    */
   public final RelationModel aeId;

   public final String status;

   public L2VpnClientSessionData(
      String id,
      int numberOfStretchNetworks,
      RelationModel aeId,
      String status) {
      this.id = id;
      this.numberOfStretchNetworks = numberOfStretchNetworks;
      this.aeId = aeId;
      this.status = status;
   }

   @Override
   public String toString() {
      return "L2VpnClientSessionData{" +
         "id='" + id + '\'' +
         ", numberOfStretchNetworks=" + numberOfStretchNetworks +
         ", aeId=" + aeId +
         ", status='" + status + '\'' +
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
      L2VpnClientSessionData that = (L2VpnClientSessionData) o;
      // All four fields take part in equality, matching the fields hashed below.
      return numberOfStretchNetworks == that.numberOfStretchNetworks
         && Objects.equals(id, that.id) && Objects.equals(aeId, that.aeId)
         && Objects.equals(status, that.status);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, numberOfStretchNetworks, aeId, status);
   }

   public String getModelId() {
      return id;
   }

   @Override
   public L2VpnClientSessionData sanitize(TelemetryHelper helper) {
      // Only id and the edge relation are rewritten through the helper; the count and status are
      // copied as is.
      return new L2VpnClientSessionData(helper.obfuscateUuid(id),
                                        numberOfStretchNetworks,
                                        aeId.sanitize(helper),
                                        status);
   }
}
