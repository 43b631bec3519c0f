/*
 * Immutable network adapter record read from JSON, holding a key, a MAC address, a network id and
 * name, and two connection flags. The with-methods rebuild the object with one field replaced, and
 * ExtendedNicInfo overrides them to keep its subtype. Equality, hashing and toString use only the
 * key, MAC, network id and name.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class NicInfo {
   public final int nicKey;
   public final String macAddress;

   @Since("4.6")
   public final String networkId;
   @Since("4.6")
   public final String networkName;
   /**
    * Boxed, so null can mean the value was not supplied; these two flags are left out of equality
    * and hashing.
    */
   @Since("4.6")
   public final Boolean isConnected;
   @Since("4.6")
   public final Boolean startConnected;

   @JsonCreator
   public NicInfo(@JsonProperty("nicKey") int nicKey,
         @JsonProperty("macAddress") String macAddress,
         @JsonProperty("networkId") String networkId,
         @JsonProperty("networkName") String networkName,
         @JsonProperty("isConnected") Boolean isConnected,
         @JsonProperty("startConnected") Boolean startConnected) {
      this.nicKey = nicKey;
      this.macAddress = macAddress;
      this.networkId = networkId;
      this.networkName = networkName;
      this.isConnected = isConnected;
      this.startConnected = startConnected;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // The exact class check stops a NicInfo from equaling an ExtendedNicInfo, which keeps the
      // relation symmetric with the subclass override.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      NicInfo nicInfo = (NicInfo) o;
      return nicKey == nicInfo.nicKey && Objects.equals(macAddress, nicInfo.macAddress) && Objects.equals(networkId,
            nicInfo.networkId) && Objects.equals(networkName, nicInfo.networkName);
   }

   /**
    * Always builds a plain NicInfo, which is why ExtendedNicInfo overrides it.
    */
   public NicInfo withNetworkName(String networkName) {
      return new NicInfo(nicKey, macAddress, networkId, networkName, isConnected, startConnected);
   }

   public NicInfo withNetworkId(String networkId) {
      return new NicInfo(nicKey, macAddress, networkId, networkName, isConnected, startConnected);
   }

   @Override
   public int hashCode() {
      return Objects.hash(nicKey, macAddress, networkId, networkName);
   }

   @Override public String toString() {
      final StringBuffer sb = new StringBuffer("NicInfo{");
      sb.append("nicKey=").append(nicKey);
      sb.append(", macAddress='").append(macAddress).append('\'');
      sb.append(", networkId='").append(networkId).append('\'');
      sb.append(", networkName='").append(networkName).append('\'');
      sb.append('}');
      return sb.toString();
   }
}
