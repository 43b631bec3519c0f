/*
 * Carries the request body for creating an L2VPN session. Jackson builds it through the annotated
 * constructor into public final fields, and there are no setters. Equality and hashing cover all
 * seven fields, while the text form leaves out the pre-shared key.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * L2VPN session creation specification data object
 */
@Since("4.2")
public class L2VpnSessionCreateSpec {

   @NotNull
   public final String name;

   @NotNull
   public final String localEndpointIP;

   @NotNull
   public final String remoteEndpointIP;

   @NotNull
   public final String tunnelInterface;

   @NotNull
   public final String preSharedKey;

   public final List<String> orgVdcNetworkIds;

   @NotNull
   public final L2VpnSessionMode sessionMode;

   @JsonCreator
   public L2VpnSessionCreateSpec(@JsonProperty("name") String name, 
         @JsonProperty("localEndpointIP") String localEndpointIP, 
         @JsonProperty("remoteEndpointIP") String remoteEndpointIP,
         @JsonProperty("tunnelInterface") String tunnelInterface,
         @JsonProperty("preSharedKey") String preSharedKey, 
         @JsonProperty("orgVdcNetworkIds") List<String> orgVdcNetworkIds,
         @JsonProperty("sessionMode") L2VpnSessionMode sessionMode) {
      this.name = name;
      this.localEndpointIP = localEndpointIP;
      this.remoteEndpointIP = remoteEndpointIP;
      this.tunnelInterface = tunnelInterface;
      this.preSharedKey = preSharedKey;
      this.orgVdcNetworkIds = orgVdcNetworkIds;
      this.sessionMode = sessionMode;
   }

   @Override
   public int hashCode() {
      // Hashes exactly the fields that equals compares, so equal specs give equal hash codes;
      // change both methods together.
      return Objects.hash(localEndpointIP, name, orgVdcNetworkIds, preSharedKey, remoteEndpointIP, sessionMode,
            tunnelInterface);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      if (getClass() != obj.getClass()) {
         return false;
      }

      L2VpnSessionCreateSpec other = (L2VpnSessionCreateSpec) obj;
      // sessionMode is an enum, so == is enough and also handles null on either side.
      return Objects.equals(localEndpointIP, other.localEndpointIP) && Objects.equals(name, other.name)
            && Objects.equals(orgVdcNetworkIds, other.orgVdcNetworkIds)
            && Objects.equals(preSharedKey, other.preSharedKey)
            && Objects.equals(remoteEndpointIP, other.remoteEndpointIP) && sessionMode == other.sessionMode
            && Objects.equals(tunnelInterface, other.tunnelInterface);
   }

   @Override
   public String toString() {
      // preSharedKey is left out, so the key never appears in this string even though equals still
      // compares it.
      return "L2VpnSessionCreateSpec {name=" + name + ", localEndpointIP=" + localEndpointIP + ", remoteEndpointIP="
            + remoteEndpointIP + ", tunnelInterface=" + tunnelInterface + ", orgVdcNetworkIds=" + orgVdcNetworkIds
            + ", sessionMode=" + sessionMode + "}";
   }

}
