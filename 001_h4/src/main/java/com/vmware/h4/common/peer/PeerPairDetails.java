/*
 * Describes a peer's side of a pairing: site name, management endpoint, whether it is a provider
 * deployment, a tunnel certificate and a remote UUID. Jackson builds it through the annotated
 * constructor. The last two fields are marked with Since, and no field carries a validation
 * constraint.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

public class PeerPairDetails {
   public final String site;
   public final String mgmtEndpoint;
   public final boolean isProviderDeployment;
   @Since("4.5")
   public final String tunnelCert;
   @Since("4.5")
   public final UUID remoteId;

   @JsonCreator
   public PeerPairDetails(@JsonProperty("site") String site,
                          @JsonProperty("mgmtEndpoint") String mgmtEndpoint,
                          @JsonProperty("isProviderDeployment") boolean isProviderDeployment,
                          @JsonProperty("tunnelCert") String tunnelCert,
                          @JsonProperty("remoteId") UUID remoteId) {
      this.site = site;
      this.mgmtEndpoint = mgmtEndpoint;
      this.isProviderDeployment = isProviderDeployment;
      this.tunnelCert = tunnelCert;
      this.remoteId = remoteId;
   }


   @Override
   public String toString() {
      return "PeerPairDetails{" +
            "site='" + site + '\'' +
            ", mgmtEndpoint='" + mgmtEndpoint + '\'' +
            ", isProviderDeployment=" + isProviderDeployment +
            ", tunnelCert='" + tunnelCert + '\'' +
            ", remoteId=" + remoteId +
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
      PeerPairDetails that = (PeerPairDetails) o;
      // Compares the primitive flag with == first, then the four reference fields null-safely; an
      // absent remoteId equals only another absent one.
      return isProviderDeployment == that.isProviderDeployment &&
            Objects.equals(site, that.site) &&
            Objects.equals(mgmtEndpoint, that.mgmtEndpoint) &&
            Objects.equals(tunnelCert, that.tunnelCert) &&
            Objects.equals(remoteId, that.remoteId);
   }

   @Override
   public int hashCode() {
      // The boolean is autoboxed into the hash input, so flipping it changes the result even when
      // every other field stays the same.
      return Objects.hash(site, mgmtEndpoint, isProviderDeployment, tunnelCert, remoteId);
   }
}
