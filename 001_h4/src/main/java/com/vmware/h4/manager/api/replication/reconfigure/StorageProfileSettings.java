/*
 * Wraps one optional storage profile id for a replication reconfigure request, built by Jackson
 * from the storageProfileId property. It is immutable, and equality, hashing and toString all rest
 * on that single field.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class StorageProfileSettings {
   @ApiModelProperty(
      value = "The storage profile to be applied to the VM replication. If null is specified the current storage "
            + "profile will be re-applied (this will cause changes in the existing storage profile made in VC to "
            + "take effect, possibly migrating the replication and its related independent disk to a new datastore).",
      example = "91932be0-b038-4667-a9ed-cefa4c08d7f4")
   public final String storageProfileId;

   @JsonCreator
   public StorageProfileSettings(@JsonProperty("storageProfileId") final String storageProfileId) {
      this.storageProfileId = storageProfileId;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }

      // Comparing exact classes instead of using instanceof means a subclass instance is never
      // equal to this one, even with the same id.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      final StorageProfileSettings that = (StorageProfileSettings) o;
      // Two settings that both carry a null id are equal, which matches the case where the current
      // profile is re-applied.
      return Objects.equals(this.storageProfileId, that.storageProfileId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.storageProfileId);
   }

   @Override
   public String toString() {
      // A null id prints as storageProfileId='null' in the output.
      return "StorageProfileSettings{" +
             "storageProfileId='" + this.storageProfileId + '\'' +
             '}';
   }
}
