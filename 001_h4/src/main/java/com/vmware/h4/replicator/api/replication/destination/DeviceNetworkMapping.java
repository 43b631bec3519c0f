/*
 * Immutable JSON value that pairs a virtual Ethernet device key with a network managed object ID
 * and an optional display name. withNetworkName produces a copy with only the name replaced.
 * equals and hashCode cover all three fields, so mappings behave correctly in sets and as map
 * keys.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Contains a mapping of a virtual ethernet device keys to vSphere network managed object ID.")
public class DeviceNetworkMapping {

   @ApiModelProperty(value = "The virtual Ethernet card controller key in the virtual machine configuration.", example = "4000")
   public final int key;

   @ApiModelProperty(value = "vSphere network managed object ID. The vSphere network managed object ID. An empty networkId results in disconnecting the specified NIC.", example = "network-14")
   public final String networkId;

   @ApiModelProperty(value = "The network name.", example = "VM Network")
   @Since("4.5")
   public final String networkName;

   @JsonCreator
   public DeviceNetworkMapping(@JsonProperty("key") int key,
                               @JsonProperty("networkId") String networkId,
                               @JsonProperty("networkName") String networkName) {
      // Stores the arguments unchanged, so null or empty strings from JSON are kept as they are.
      this.key = key;
      this.networkId = networkId;
      this.networkName = networkName;
   }

   public DeviceNetworkMapping withNetworkName(String networkName) {
      // Returns a new instance and leaves the receiver untouched, so callers must use the result.
      return new DeviceNetworkMapping(key, networkId, networkName);
   }

   @Override
   public String toString() {
      return "DeviceNetworkMapping{" +
              "key=" + key +
              ", networkId='" + networkId + '\'' +
              ", networkName='" + networkName + '\'' +
              '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DeviceNetworkMapping that = (DeviceNetworkMapping) o;
      // Compares all three fields, using null-safe Objects.equals for the two strings, which match
      // the fields hashed below.
      return key == that.key &&
              Objects.equals(networkId, that.networkId) &&
              Objects.equals(networkName, that.networkName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(key, networkId, networkName);
   }
}
