/*
 * Describes one VM network connection as an immutable value: its index, internal and external IP
 * addresses, connection state, MAC address, allocation mode, adapter type, customization flag and
 * network name. Jackson fills it through the annotated constructor, and withNetwork and
 * withIsConnected return copies that differ in one field. equals, hashCode and toString cover all
 * nine fields.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class VmNicDescriptor {

   /**
    * A primitive int, so when JSON omits networkConnectionIndex, Jackson's default handling
    * supplies 0 instead of null. An absent index therefore cannot be told apart from index 0.
    */
   public final int networkConnectionIndex;

   public final String ipAddress;

   public final String externalIpAddress;

   /**
    * Also primitive, so a missing isConnected reads as false, whereas needsCustomization is a
    * Boolean and stays null when absent.
    */
   public final boolean isConnected;

   public final String macAddress;

   /**
    * A plain String, unlike the enum used in VmNicSettings, so deserialization accepts any text
    * here rather than only the four enum names.
    */
   public final String ipAddressAllocationMode;

   public final String networkAdapterType;

   public final Boolean needsCustomization;

   public final String network;

   @JsonCreator
   public VmNicDescriptor(
         @JsonProperty("networkConnectionIndex") int networkConnectionIndex,
         @JsonProperty("ipAddress") String ipAddress,
         @JsonProperty("externalIpAddress") String externalIpAddress,
         @JsonProperty("isConnected") boolean isConnected,
         @JsonProperty("macAddress") String macAddress,
         @JsonProperty("ipAddressAllocationMode") String ipAddressAllocationMode,
         @JsonProperty("networkAdapterType") String networkAdapterType,
         @JsonProperty("needsCustomization") Boolean needsCustomization,
         @JsonProperty("network") String network) {
      this.networkConnectionIndex = networkConnectionIndex;
      this.ipAddress = ipAddress;
      this.externalIpAddress = externalIpAddress;
      this.isConnected = isConnected;
      this.macAddress = macAddress;
      this.ipAddressAllocationMode = ipAddressAllocationMode;
      this.networkAdapterType = networkAdapterType;
      this.needsCustomization = needsCustomization;
      this.network = network;
   }

   /**
    * Returns a copy with only network replaced, for example to point the same NIC at another
    * network name while keeping its index, addresses and MAC.
    */
   public VmNicDescriptor withNetwork(String network) {
      return new VmNicDescriptor(
            networkConnectionIndex, ipAddress, externalIpAddress, isConnected, macAddress, ipAddressAllocationMode,
            networkAdapterType, needsCustomization, network);
   }

   /**
    * Returns a copy with only the connection state replaced; every other field is carried over
    * unchanged.
    */
   public VmNicDescriptor withIsConnected(boolean isConnected) {
      return new VmNicDescriptor(
            networkConnectionIndex, ipAddress, externalIpAddress, isConnected, macAddress, ipAddressAllocationMode,
            networkAdapterType, needsCustomization, network);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmNicDescriptor that = (VmNicDescriptor) o;
      // Compares the two primitives with == first, then the reference fields with Objects.equals,
      // so two nulls count as equal.
      return networkConnectionIndex == that.networkConnectionIndex &&
             isConnected == that.isConnected &&
             Objects.equals(ipAddress, that.ipAddress) &&
             Objects.equals(externalIpAddress, that.externalIpAddress) &&
             Objects.equals(macAddress, that.macAddress) &&
             Objects.equals(ipAddressAllocationMode, that.ipAddressAllocationMode) &&
             Objects.equals(networkAdapterType, that.networkAdapterType) &&
             Objects.equals(needsCustomization, that.needsCustomization) &&
             Objects.equals(network, that.network);
   }

   @Override
   public int hashCode() {
      // The primitive values are boxed for Objects.hash, and the fields match those compared in
      // equals, so equal descriptors hash alike.
      return Objects.hash(
            networkConnectionIndex, ipAddress, externalIpAddress, isConnected, macAddress, ipAddressAllocationMode,
            networkAdapterType, needsCustomization, network);
   }

   @Override
   public String toString() {
      return "VmNicDescriptor{" +
             "networkConnectionIndex=" + networkConnectionIndex +
             ", ipAddress='" + ipAddress + '\'' +
             ", externalIpAddress='" + externalIpAddress + '\'' +
             ", isConnected=" + isConnected +
             ", macAddress='" + macAddress + '\'' +
             ", ipAddressAllocationMode='" + ipAddressAllocationMode + '\'' +
             ", networkAdapterType='" + networkAdapterType + '\'' +
             ", needsCustomization=" + needsCustomization +
             ", network='" + network + '\'' +
             '}';
   }
}
