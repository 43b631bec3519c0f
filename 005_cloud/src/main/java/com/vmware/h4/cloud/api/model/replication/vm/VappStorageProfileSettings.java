/*
 * Request body that applies storage-profile settings to several VM replications at once, mapping a
 * string key to the StorageProfileSettings for that replication. The API example uses a
 * replication id as the key. When no map is supplied the API text says the current profile is
 * re-applied. equals and hashCode delegate to the map, so key order does not matter but a null map
 * and an empty map are different.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Objects;

@ApiModel(
      description = "Allows a storage profile to be applied/reapplied to an ongoing replication."
)
@Since("4.7")
public class VappStorageProfileSettings {
   @ApiModelProperty(
         value = "The storage profile settings to be applied to each VM replication. " +
               "If no map is specified the current storage profile will be re-applied " +
               "(this will cause changes in the existing storage profile made in VC to take effect, " +
               "possibly migrating the replication and its related objects to a new " +
               "datastore).",
         example = "{\"C4-ec991bd5-af9d-446a-8599-5b693842c4a3\" : { \"storageProfileId\": \"1932be0-b038-4667-a9ed-cefa4c08d7f4\" } }"
   )
   public final Map<String, StorageProfileSettings> storageProfileSettings;

   @JsonCreator
   public VappStorageProfileSettings(
         @JsonProperty("storageProfileSettings") Map<String, StorageProfileSettings> storageProfileSettings) {
      // Keeps the caller's map reference as given and does not check it, so the field may be null
      // or empty.
      this.storageProfileSettings = storageProfileSettings;
   }

   @Override
   public String toString() {
      return "VappStorageProfileSettings{" +
            "storageProfileSettings=" + storageProfileSettings +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VappStorageProfileSettings that = (VappStorageProfileSettings) o;
      // Map equality compares keys and values regardless of iteration order, relying on
      // StorageProfileSettings.equals for each value.
      return Objects.equals(storageProfileSettings, that.storageProfileSettings);
   }

   @Override
   public int hashCode() {
      // Objects.hash of a single value is 31 plus that value's hash, so a null map hashes to 31
      // and an empty map also hashes to 31.
      return Objects.hash(storageProfileSettings);
   }
}
