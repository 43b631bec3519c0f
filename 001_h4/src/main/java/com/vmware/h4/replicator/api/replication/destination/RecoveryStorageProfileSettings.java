/*
 * Immutable value naming the datastore and storage profile a VM is moved to on failover, each as
 * an ID with a display name. withNames swaps in new names and leaves both IDs untouched, so a
 * caller can attach names without changing which targets are selected. Equality and hashing cover
 * all four fields.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

/**
 * Settings used for changing the storage profile of a VM on failover.
 */
@Since(value="4.7")
@ApiModel(description = "Settings used for changing the storage profile of a VM on failover.")
public class RecoveryStorageProfileSettings {

   @ApiModelProperty(value = "The managed object ID of the datastore to move the VM files to.", example = "datastore-12")
   @NotBlank
   public final String datastoreId;

   @ApiModelProperty(value = "The name of the datastore to move the VM files to.", example = "ds_nfs_shared")
   public final String datastoreName;

   /**
    * Unlike datastoreId, the storage profile ID carries no constraint, so a null profile ID passes
    * validation.
    */
   @ApiModelProperty(value = "The ID of the storage profile.", example = "43fa8d5f-4049-44f2-9aad-97dab40ff112")
   public final String storageProfileId;

   @ApiModelProperty(value = "The name of the storage profile.", example = "Gold Storage Policy")
   public final String storageProfileName;

   /**
    * Parameters are named for their JSON properties, and none is checked here, so any of the four
    * may be null.
    */
   public RecoveryStorageProfileSettings(@JsonProperty("datastoreId") String datastoreId,
                                         @JsonProperty("datastoreName") String datastoreName,
                                         @JsonProperty("storageProfileId") String storageProfileId,
                                         @JsonProperty("storageProfileName") String storageProfileName) {
      this.datastoreId = datastoreId;
      this.datastoreName = datastoreName;
      this.storageProfileId = storageProfileId;
      this.storageProfileName = storageProfileName;
   }

   /**
    * Replaces both names in one call and keeps both IDs; passing null for one name clears it
    * rather than keeping the old name.
    */
   public RecoveryStorageProfileSettings withNames(String newDatastoreName, String newStorageProfileName) {
      return new RecoveryStorageProfileSettings(datastoreId, newDatastoreName, storageProfileId, newStorageProfileName);
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("RecoveryStorageProfileSettings{");
      sb.append("datastoreId='").append(datastoreId).append('\'');
      sb.append(", datastoreName='").append(datastoreName).append('\'');
      sb.append(", storageProfileId='").append(storageProfileId).append('\'');
      sb.append(", storageProfileName='").append(storageProfileName).append('\'');
      sb.append('}');
      return sb.toString();
   }

   /**
    * Names count toward equality, so two settings that point at the same datastore and profile
    * differ if their names differ.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      RecoveryStorageProfileSettings that = (RecoveryStorageProfileSettings) o;
      return Objects.equals(datastoreId, that.datastoreId) &&
            Objects.equals(datastoreName, that.datastoreName) &&
            Objects.equals(storageProfileId, that.storageProfileId) &&
            Objects.equals(storageProfileName, that.storageProfileName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(datastoreId, datastoreName, storageProfileId, storageProfileName);
   }
}
