/*
 * Carries the request body for changing an L2VPN session, built by Jackson through the constructor
 * into public final fields. It matches the create spec except that it has no session mode and the
 * pre-shared key is optional. Like the create spec, its toString omits the key.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * L2VPN session update specification data object
 */
@Since("4.2")
public class L2VpnSessionUpdateSpec {

   @NotNull
   public final String name;

   @NotNull
   public final String localEndpointIP;

   @NotNull
   public final String remoteEndpointIP;

   @NotNull
   public final String tunnelInterface;

   public final String preSharedKey;

   public final List<String> orgVdcNetworkIds;

   @JsonCreator
   public L2VpnSessionUpdateSpec(@JsonProperty("name") String name,
         @JsonProperty("localEndpointIP") String localEndpointIP,
         @JsonProperty("remoteEndpointIP") String remoteEndpointIP,
         @JsonProperty("tunnelInterface") String tunnelInterface,
         @JsonProperty("preSharedKey") String preSharedKey,
         @JsonProperty("orgVdcNetworkIds") List<String> orgVdcNetworkIds ) {
      this.name = name;
      this.localEndpointIP = localEndpointIP;
      this.remoteEndpointIP = remoteEndpointIP;
      this.tunnelInterface = tunnelInterface;
      this.preSharedKey = preSharedKey;
      this.orgVdcNetworkIds = orgVdcNetworkIds;
   }

   @Override
   public int hashCode() {
      // Lists the same six fields that equals compares; keep the two in step.
      return Objects.hash(localEndpointIP, name, orgVdcNetworkIds, preSharedKey, remoteEndpointIP, tunnelInterface);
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

      L2VpnSessionUpdateSpec other = (L2VpnSessionUpdateSpec) obj;
      return Objects.equals(localEndpointIP, other.localEndpointIP) && Objects.equals(name, other.name) && Objects.equals(orgVdcNetworkIds,
            other.orgVdcNetworkIds) && Objects.equals(preSharedKey, other.preSharedKey) && Objects.equals(remoteEndpointIP, other.remoteEndpointIP)
            && Objects.equals(tunnelInterface, other.tunnelInterface);
   }

   @Override
   public String toString() {
      // orgVdcNetworkIds prints through List.toString, for example [n1, n2], or as null when
      // absent.
      return "L2VpnSessionUpdateSpec {name=" + name + ", localEndpointIP=" + localEndpointIP + ", remoteEndpointIP=" + remoteEndpointIP
            + ", tunnelInterface=" + tunnelInterface + ", orgVdcNetworkIds=" + orgVdcNetworkIds + "}";
   }

}
