/*
 * Immutable telemetry record of manager-level counters and identifiers. All sixteen fields are
 * final and set once by the single constructor. equals and hashCode compare all sixteen, and
 * getModelId exposes id as the record's model id.
 */
package com.vmware.h4.manager.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

public class ManagerServiceData implements TelemetryData {

   public final String id;

   public final String buildVersion;

   public final int offlineReplicators;

   public final int onlineReplicators;

   public final int onpremPeers;

   public final int onlineOnpremPeers;

   public final int providerPeers;

   public final int onlineProviderPeers;

   public final String applianceType;

   public final String vcVersion;

   public final String vcCeipId;

   public final String localSiteName;

   public final String publicEndpoint;

   public final String customerId;

   public final boolean h4dmDataEngineEnabled;

   public final boolean hbrsrvDataEngineEnabled;

   /**
    * Arguments are positional, with runs of adjacent ints, Strings and booleans. Swapping two of
    * the same type still compiles, so callers must follow this exact order.
    */
   public ManagerServiceData(String id, String buildVersion,
         int offlineReplicators, int onlineReplicators, int onpremPeers, int onlineOnpremPeers,
         int providerPeers, int onlineProviderPeers, String applianceType, String vcVersion,
         String vcCeipId, String localSiteName, String publicEndpoint,
         String customerId, boolean h4dmDataEngineEnabled, boolean hbrsrvDataEngineEnabled) {
      this.id = id;
      this.buildVersion = buildVersion;
      this.offlineReplicators = offlineReplicators;
      this.onlineReplicators = onlineReplicators;
      this.onpremPeers = onpremPeers;
      this.onlineOnpremPeers = onlineOnpremPeers;
      this.providerPeers = providerPeers;
      this.onlineProviderPeers = onlineProviderPeers;
      this.applianceType = applianceType;
      this.vcVersion = vcVersion;
      this.vcCeipId = vcCeipId;
      this.localSiteName = localSiteName;
      this.publicEndpoint = publicEndpoint;
      this.customerId = customerId;
      this.h4dmDataEngineEnabled = h4dmDataEngineEnabled;
      this.hbrsrvDataEngineEnabled = hbrsrvDataEngineEnabled;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ManagerServiceData that = (ManagerServiceData) o;
      // Primitive fields are compared with ==. String fields use Objects.equals, so two null
      // values count as equal.
      return offlineReplicators == that.offlineReplicators &&
            onlineReplicators == that.onlineReplicators &&
            onpremPeers == that.onpremPeers &&
            onlineOnpremPeers == that.onlineOnpremPeers &&
            providerPeers == that.providerPeers &&
            onlineProviderPeers == that.onlineProviderPeers &&
            h4dmDataEngineEnabled == that.h4dmDataEngineEnabled &&
            hbrsrvDataEngineEnabled == that.hbrsrvDataEngineEnabled &&
            Objects.equals(id, that.id) &&
            Objects.equals(buildVersion, that.buildVersion) &&
            Objects.equals(applianceType, that.applianceType) &&
            Objects.equals(vcVersion, that.vcVersion) &&
            Objects.equals(vcCeipId, that.vcCeipId) &&
            Objects.equals(localSiteName, that.localSiteName) &&
            Objects.equals(publicEndpoint, that.publicEndpoint) &&
            Objects.equals(customerId, that.customerId);
   }

   @Override
   public int hashCode() {
      // Hashes the same sixteen fields equals compares, which keeps equal objects' hashes equal.
      return Objects.hash(id, buildVersion, offlineReplicators, onlineReplicators, onpremPeers,
            onlineOnpremPeers, providerPeers, onlineProviderPeers, applianceType, vcVersion,
            vcCeipId, localSiteName, publicEndpoint, customerId, h4dmDataEngineEnabled, hbrsrvDataEngineEnabled);
   }

   @Override
   public String toString() {
      // Prints every field, including customerId and publicEndpoint.
      return "ManagerServiceData{" +
            "id='" + id + '\'' +
            ", buildVersion='" + buildVersion + '\'' +
            ", offlineReplicators=" + offlineReplicators +
            ", onlineReplicators=" + onlineReplicators +
            ", onpremPeers=" + onpremPeers +
            ", onlineOnpremPeers=" + onlineOnpremPeers +
            ", providerPeers=" + providerPeers +
            ", onlineProviderPeers=" + onlineProviderPeers +
            ", applianceType='" + applianceType + '\'' +
            ", vcVersion='" + vcVersion + '\'' +
            ", vcCeipId='" + vcCeipId + '\'' +
            ", localSiteName='" + localSiteName + '\'' +
            ", publicEndpoint='" + publicEndpoint + '\'' +
            ", customerId='" + customerId + '\'' +
            ", h4dmDataEngineEnabled=" + h4dmDataEngineEnabled +
            ", hbrsrvDataEngineEnabled=" + hbrsrvDataEngineEnabled +
            '}';
   }

   @Override
   public String getModelId() {
      // The model id is the id passed to the constructor.
      return id;
   }
}
