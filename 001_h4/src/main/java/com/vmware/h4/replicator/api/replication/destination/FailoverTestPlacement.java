/*
 * Immutable API model of where a test failover places a recovered VM: a folder, a resource pool,
 * an optional host and network mappings, with each ID carried beside a display name. Jackson
 * builds it through the annotated constructor. Two static converters copy the seven shared values
 * to and from FailoverPlacement, so callers can move one placement between the two failover kinds.
 * All fields are public and final, so changing a value means building a new object.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Placement settings to be used in test failover.")
public class FailoverTestPlacement {

   @ApiModelProperty(
         value = "The folder to add the recovered virtual machine to.",
         example = "group-v4")
   public final String vmFolder;

   /**
    * Each *Name field is stored separately from its matching ID field; nothing here derives one
    * from the other or checks that they agree.
    */
   @ApiModelProperty(
         value = "The folder name.",
         example = "somefoldername")
   @Since(value = "4.5")
   public final String vmFolderName;

   @ApiModelProperty(
         value = "The resource pool to which the virtual machine should be attached.",
         example = "resgroup-4")
   @NotNull
   public final String resourcePool;

   @ApiModelProperty(
         value = "The resource pool name.",
         example = "someresourcepoolname")
   @Since(value = "4.5")
   public final String resourcePoolName;

   @ApiModelProperty(
         value = "Optional target host on which the virtual machine will run.",
         example = "host-4")
   public final String host;

   @ApiModelProperty(
         value = "The host name.",
         example = "somehostname")
   @Since(value = "4.5")
   public final String hostName;

   @ApiModelProperty(value = "Network mappings for the recovered virtual machine. If omitted, a default network is taken from the configuration file (if configured).")
   public final NetworkMappings networkMappings;

   /**
    * Jackson binds each JSON property to the parameter of the same name, and a property missing
    * from the input arrives as null, so any field here may be null.
    */
   @JsonCreator
   public FailoverTestPlacement(@JsonProperty("vmFolder") String vmFolder,
                                @JsonProperty("vmFolderName") String vmFolderName,
                                @JsonProperty("resourcePool") String resourcePool,
                                @JsonProperty("resourcePoolName") String resourcePoolName,
                                @JsonProperty("host") String host,
                                @JsonProperty("hostName") String hostName,
                                @JsonProperty("networkMappings") NetworkMappings networkMappings) {
      this.vmFolder = vmFolder;
      this.vmFolderName = vmFolderName;
      this.resourcePool = resourcePool;
      this.resourcePoolName = resourcePoolName;
      this.host = host;
      this.hostName = hostName;
      this.networkMappings = networkMappings;
   }

   /**
    * Copies the fields in the order FailoverPlacement's constructor takes them and passes null as
    * its eighth argument, which this class has no value for. A null input yields null rather than
    * an exception, so callers can convert an optional placement directly.
    */
   public static FailoverPlacement toFailoverPlacement(FailoverTestPlacement failoverTestPlacement) {
      if (failoverTestPlacement != null) {
         return new FailoverPlacement(
               failoverTestPlacement.vmFolder,
               failoverTestPlacement.vmFolderName,
               failoverTestPlacement.resourcePool,
               failoverTestPlacement.resourcePoolName,
               failoverTestPlacement.host,
               failoverTestPlacement.hostName,
               failoverTestPlacement.networkMappings,
               null);
      }
      return null;
   }

   /**
    * The reverse copy reads only the seven shared fields. A FailoverPlacement converted here and
    * back through toFailoverPlacement therefore comes back with null as its eighth constructor
    * argument. Null in gives null out.
    */
   public static FailoverTestPlacement toFailoverTestPlacement(FailoverPlacement failoverPlacement) {
      if (failoverPlacement != null) {
         return new FailoverTestPlacement(
               failoverPlacement.vmFolder,
               failoverPlacement.vmFolderName,
               failoverPlacement.resourcePool,
               failoverPlacement.resourcePoolName,
               failoverPlacement.host,
               failoverPlacement.hostName,
               failoverPlacement.networkMappings);
      }
      return null;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("FailoverTestPlacement{");
      sb.append("vmFolder='").append(vmFolder).append('\'');
      sb.append(", vmFolderName='").append(vmFolderName).append('\'');
      sb.append(", resourcePool='").append(resourcePool).append('\'');
      sb.append(", resourcePoolName='").append(resourcePoolName).append('\'');
      sb.append(", host='").append(host).append('\'');
      sb.append(", hostName='").append(hostName).append('\'');
      sb.append(", networkMappings=").append(networkMappings);
      sb.append('}');
      return sb.toString();
   }

   /**
    * Equality covers all seven fields, and networkMappings' own equals decides the network part;
    * hashCode below hashes the same seven, so equal objects hash alike.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FailoverTestPlacement that = (FailoverTestPlacement) o;
      return Objects.equals(vmFolder, that.vmFolder) &&
            Objects.equals(vmFolderName, that.vmFolderName) &&
            Objects.equals(resourcePool, that.resourcePool) &&
            Objects.equals(resourcePoolName, that.resourcePoolName) &&
            Objects.equals(host, that.host) &&
            Objects.equals(hostName, that.hostName) &&
            Objects.equals(networkMappings, that.networkMappings);
   }

   @Override
   public int hashCode() {
      return Objects.hash(vmFolder, vmFolderName, resourcePool, resourcePoolName, host, hostName, networkMappings);
   }
}
