// Stand-in for the tunnel engine's REST model: the management and tunnel endpoints of a tunnel service.
package com.vmware.tnexus.client.model.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class EndpointConfiguration {
   public final String mgmtAddress;
   public final Integer mgmtPort;
   public final String mgmtPublicAddress;
   public final Integer mgmtPublicPort;
   public final String tunnelAddress;
   public final Integer tunnelPort;
   public final String tunnelPublicAddress;
   public final Integer tunnelPublicPort;

   @JsonCreator
   public EndpointConfiguration(@JsonProperty("mgmtAddress") String mgmtAddress,
                                @JsonProperty("mgmtPort") Integer mgmtPort,
                                @JsonProperty("mgmtPublicAddress") String mgmtPublicAddress,
                                @JsonProperty("mgmtPublicPort") Integer mgmtPublicPort,
                                @JsonProperty("tunnelAddress") String tunnelAddress,
                                @JsonProperty("tunnelPort") Integer tunnelPort,
                                @JsonProperty("tunnelPublicAddress") String tunnelPublicAddress,
                                @JsonProperty("tunnelPublicPort") Integer tunnelPublicPort) {
      this.mgmtAddress = mgmtAddress;
      this.mgmtPort = mgmtPort;
      this.mgmtPublicAddress = mgmtPublicAddress;
      this.mgmtPublicPort = mgmtPublicPort;
      this.tunnelAddress = tunnelAddress;
      this.tunnelPort = tunnelPort;
      this.tunnelPublicAddress = tunnelPublicAddress;
      this.tunnelPublicPort = tunnelPublicPort;
   }

   public EndpointConfiguration withMgmtAddress(String address) {
      return new EndpointConfiguration(address, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
            tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
   }

   /** Sets the public management address. */
   public EndpointConfiguration withPublicAddress(String address) {
      return new EndpointConfiguration(mgmtAddress, mgmtPort, address, mgmtPublicPort,
            tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
   }

   public EndpointConfiguration withTunnelAddress(String address) {
      return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
            address, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
   }

   public EndpointConfiguration withTunnelPublicAddress(String address) {
      return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
            tunnelAddress, tunnelPort, address, tunnelPublicPort);
   }

   public EndpointConfiguration withTunnelPublicPort(Integer port) {
      return new EndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
            tunnelAddress, tunnelPort, tunnelPublicAddress, port);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      EndpointConfiguration that = (EndpointConfiguration) o;
      return Objects.equals(mgmtAddress, that.mgmtAddress) && Objects.equals(mgmtPort, that.mgmtPort)
            && Objects.equals(mgmtPublicAddress, that.mgmtPublicAddress)
            && Objects.equals(mgmtPublicPort, that.mgmtPublicPort)
            && Objects.equals(tunnelAddress, that.tunnelAddress) && Objects.equals(tunnelPort, that.tunnelPort)
            && Objects.equals(tunnelPublicAddress, that.tunnelPublicAddress)
            && Objects.equals(tunnelPublicPort, that.tunnelPublicPort);
   }

   @Override
   public int hashCode() {
      return Objects.hash(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort,
            tunnelAddress, tunnelPort, tunnelPublicAddress, tunnelPublicPort);
   }

   @Override
   public String toString() {
      return "EndpointConfiguration{mgmt=" + mgmtAddress + ":" + mgmtPort
            + ", mgmtPublic=" + mgmtPublicAddress + ":" + mgmtPublicPort
            + ", tunnel=" + tunnelAddress + ":" + tunnelPort
            + ", tunnelPublic=" + tunnelPublicAddress + ":" + tunnelPublicPort + '}';
   }
}
