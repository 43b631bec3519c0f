/*
 * Immutable description of one network adapter of a VM, created by Jackson from the keys nicIndex,
 * macAddress, network and isPrimary. equals and hashCode cover all four fields, so network lists
 * in VirtualMachineDetails compare by value.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class VmNetwork {

   public final int nicIndex;
   public final String macAddress;
   public final String network;
   public final boolean isPrimary;

   /**
    * Values are stored as given, with no range check on nicIndex and no format check on
    * macAddress.
    */
   @JsonCreator
   public VmNetwork(@JsonProperty("nicIndex") int nicIndex, @JsonProperty("macAddress") String macAddress,
                    @JsonProperty("network") String network, @JsonProperty("isPrimary") boolean isPrimary) {
      this.nicIndex = nicIndex;
      this.macAddress = macAddress;
      this.network = network;
      this.isPrimary = isPrimary;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof VmNetwork)) return false;
      VmNetwork that = (VmNetwork) o;
      // The two primitives are compared first with ==, then the strings through Objects.equals, so
      // two null MAC addresses or network names match.
      return nicIndex == that.nicIndex && isPrimary == that.isPrimary &&
             Objects.equals(macAddress, that.macAddress) && Objects.equals(network, that.network);
   }

   @Override
   public int hashCode() {
      return Objects.hash(nicIndex, macAddress, network, isPrimary);
   }

   @Override
   public String toString() {
      return "VmNetwork{" +
             "nicIndex=" + nicIndex +
             ", macAddress=" + macAddress +
             ", network=" + network +
             ", isPrimary='" + isPrimary + '\'' +
             '}';
   }
}
