/*
 * Network adapter record that adds an adapter type to NicInfo, built from JSON by the annotated
 * constructor. The copy methods override the base ones, so changing the network name or id keeps
 * the subtype and its nicType instead of falling back to a plain NicInfo.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class ExtendedNicInfo extends NicInfo {

   public final NicType nicType;

   @JsonCreator
   public ExtendedNicInfo(@JsonProperty("nicKey") int nicKey,
         @JsonProperty("macAddress") String macAddress,
         @JsonProperty("networkId") String networkId,
         @JsonProperty("networkName") String networkName,
         @JsonProperty("isConnected") Boolean isConnected,
         @JsonProperty("startConnected") Boolean startConnected,
         @JsonProperty("nicType") NicType nicType) {
      super(nicKey, macAddress, networkId, networkName, isConnected, startConnected);
      this.nicType = nicType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // The exact class check means an ExtendedNicInfo never equals a plain NicInfo, even when
      // every shared field is identical.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // Reuses the base comparison of key, MAC, network id and name, then adds nicType; the two
      // connection flags are never compared.
      if (!super.equals(o)) {
         return false;
      }
      ExtendedNicInfo that = (ExtendedNicInfo) o;
      return nicType == that.nicType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode() {
      // Folds the base hash together with nicType, matching the fields that equals checks.
      return Objects.hash(super.hashCode(), nicType);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ExtendedNicInfo withNetworkName(String networkName) {
      // The covariant return type lets callers chain calls without a cast.
      return new ExtendedNicInfo(nicKey, macAddress, networkId, networkName, isConnected, startConnected, nicType);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ExtendedNicInfo withNetworkId(String networkId) {
      return new ExtendedNicInfo(nicKey, macAddress, networkId, networkName, isConnected, startConnected, nicType);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "ExtendedNicInfo{" +
            "nicKey=" + nicKey +
            ", macAddress='" + macAddress + '\'' +
            ", networkId='" + networkId + '\'' +
            ", networkName='" + networkName + '\'' +
            ", isConnected=" + isConnected +
            ", startConnected=" + startConnected +
            ", nicType=" + nicType +
            '}';
   }
}
