/*
 * Immutable JSON value describing where a recovered VM is placed on failover or planned migration.
 * The folder, resource pool and optional host each appear as a managed object ID plus a display
 * name, alongside network mappings and storage profile settings. The with-methods return copies
 * that fill in the names or replace the network mappings. Equality and hashing cover all eight
 * fields, names included, so a copy enriched with names is not equal to the original.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Placement settings to be used in failover and planned migration.")
public class FailoverPlacement {

   @ApiModelProperty(value = "The folder to add the recovered virtual machine to.", example = "group-v4")
   public final String vmFolder;

   @ApiModelProperty(value = "The folder name.", example = "somefoldername")
   @Since("4.5")
   public final String vmFolderName;

   @ApiModelProperty(value = "The resource pool to which the virtual machine should be attached.", example = "resgroup-4")
   @NotNull
   public final String resourcePool;

   @ApiModelProperty(value = "The resource pool name.", example = "someresourcepoolname")
   @Since("4.5")
   public final String resourcePoolName;

   @ApiModelProperty(value = "Optional target host on which the virtual machine will run.", example = "host-4")
   public final String host;

   @ApiModelProperty(value = "The host name.", example = "somehostname")
   @Since("4.5")
   public final String hostName;

   @ApiModelProperty(value = "Network mappings for the recovered virtual machine." +
           " If omitted, a default network is taken from the configuration file" +
           " (if configured).")
   public final NetworkMappings networkMappings;

   @ApiModelProperty(value = "Optionally change the storage profile on failover." +
           "Requirements are: " +
           "vMotion, all ESXi hosts with access to the datastores which comprise the storage profile that was used to configure the replication need to have access to the datastores which comprise the new storage profile, " +
           "all ESXi hosts with access to the datastores which comprise the new storage profile need to have access to the datastores which comprise the storage profile that was used to configure the replication.",
           example = "{\"datastoreId\":\"datastore-12\",\"storageProfileId\":\"43fa8d5f-4049-44f2-9aad-97dab40ff112\"}")
   @Since("4.7")
   public final RecoveryStorageProfileSettings storageProfileSettings;

   @JsonCreator
   public FailoverPlacement(@JsonProperty("vmFolder") String vmFolder,
                            @JsonProperty("vmFolderName") String vmFolderName,
                            @JsonProperty("resourcePool") String resourcePool,
                            @JsonProperty("resourcePoolName") String resourcePoolName,
                            @JsonProperty("host") String host,
                            @JsonProperty("hostName") String hostName,
                            @JsonProperty("networkMappings") NetworkMappings networkMappings,
                            @JsonProperty("storageProfileSettings") RecoveryStorageProfileSettings storageProfileSettings) {
      // Stores the arguments unchanged. NotNull on resourcePool is enforced only when a validator
      // checks the object.
      this.vmFolder = vmFolder;
      this.vmFolderName = vmFolderName;
      this.resourcePool = resourcePool;
      this.resourcePoolName = resourcePoolName;
      this.host = host;
      this.hostName = hostName;
      this.networkMappings = networkMappings;
      this.storageProfileSettings = storageProfileSettings;
   }

   public FailoverPlacement withNetworkMappings(NetworkMappings networkMappings) {
      // Returns a copy with only the network mappings replaced; a null argument removes them from
      // the copy.
      return new FailoverPlacement(vmFolder, vmFolderName, resourcePool, resourcePoolName,
              host, hostName, networkMappings, storageProfileSettings);
   }

   public FailoverPlacement withNames(String vmFolderName, String resourcePoolName, String hostName,
                                      String datastoreName, String storageProfileName) {
      // Overwrites the three name fields with the arguments, even when they are null.
      // datastoreName and storageProfileName have no field in this class and reach only the
      // storage profile settings.
      return new FailoverPlacement(vmFolder, vmFolderName, resourcePool, resourcePoolName,
              host, hostName, networkMappings,
              storageProfileSettings == null ? null : storageProfileSettings.withNames(datastoreName, storageProfileName));
   }

   @Override
   public String toString() {
      return "FailoverPlacement{" +
              "vmFolder='" + vmFolder + '\'' +
              ", vmFolderName='" + vmFolderName + '\'' +
              ", resourcePool='" + resourcePool + '\'' +
              ", resourcePoolName='" + resourcePoolName + '\'' +
              ", host='" + host + '\'' +
              ", hostName='" + hostName + '\'' +
              ", networkMappings=" + networkMappings +
              ", storageProfileSettings=" + storageProfileSettings +
              '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FailoverPlacement that = (FailoverPlacement) o;
      // Compares every field with null-safe Objects.equals, the name fields included. Two
      // placements with the same IDs but different names are therefore unequal.
      return Objects.equals(vmFolder, that.vmFolder) &&
              Objects.equals(vmFolderName, that.vmFolderName) &&
              Objects.equals(resourcePool, that.resourcePool) &&
              Objects.equals(resourcePoolName, that.resourcePoolName) &&
              Objects.equals(host, that.host) &&
              Objects.equals(hostName, that.hostName) &&
              Objects.equals(networkMappings, that.networkMappings) &&
              Objects.equals(storageProfileSettings, that.storageProfileSettings);
   }

   @Override
   public int hashCode() {
      // Hashes the same eight fields that equals compares, so both must change together whenever a
      // field is added.
      return Objects.hash(vmFolder, vmFolderName, resourcePool, resourcePoolName, host, hostName, networkMappings,
              storageProfileSettings);
   }
}
