/*
 * Immutable model of how a recovered VM's NICs map to networks: a default network ID with its
 * display name, plus a list of per-device mappings. Jackson fills it through the constructor, and
 * the two with* methods return modified copies rather than changing this object.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

@ApiModel(description = "Specifies network mappings for a recovered VM.")
public class NetworkMappings {

   @ApiModelProperty(value = "Network ManagedObject ID to assign to all NICs that lack explicit mapping.",
                     example = "network-14")
   public final String defaultNetwork;

   @ApiModelProperty(value = "The network name.",
                     example = "VM Network")
   @Since(value = "4.5")
   public final String defaultNetworkName;

   @ApiModelProperty(value = "Network mappings for the recovered virtual machine. If omitted, a default network is taken from the configuration file (if configured).")
   public final List<DeviceNetworkMapping> mappings;

   /**
    * The mappings list is stored as given, not copied, and is null when the property is absent;
    * copies made by the with* methods share that same list object.
    */
   @JsonCreator
   public NetworkMappings(@JsonProperty("defaultNetwork") String defaultNetwork,
                          @JsonProperty("defaultNetworkName") String defaultNetworkName,
                          @JsonProperty("mappings") List<DeviceNetworkMapping> mappings) {
      this.defaultNetwork = defaultNetwork;
      this.defaultNetworkName = defaultNetworkName;
      this.mappings = mappings;
   }

   /**
    * Keeps defaultNetwork and the mappings list and replaces only the name; passing null clears
    * the name.
    */
   public NetworkMappings withDefaultNetworkName(String newNetworkName) {
      return new NetworkMappings(this.defaultNetwork, newNetworkName, this.mappings);
   }

   /**
    * Replaces the whole per-device list and keeps both default-network values as they are.
    */
   public NetworkMappings withMapping(List<DeviceNetworkMapping> mappings) {
      return new NetworkMappings(this.defaultNetwork, this.defaultNetworkName, mappings);
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("NetworkMappings{");
      sb.append("defaultNetwork='").append(defaultNetwork).append('\'');
      sb.append(", defaultNetworkName='").append(defaultNetworkName).append('\'');
      sb.append(", mappings=").append(mappings);
      sb.append('}');
      return sb.toString();
   }

   /**
    * List equality works element by element in order, so the same mappings listed in a different
    * order make two objects unequal.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      NetworkMappings that = (NetworkMappings) o;
      return Objects.equals(defaultNetwork, that.defaultNetwork) &&
            Objects.equals(defaultNetworkName, that.defaultNetworkName) &&
            Objects.equals(mappings, that.mappings);
   }

   @Override
   public int hashCode() {
      return Objects.hash(defaultNetwork, defaultNetworkName, mappings);
   }
}
