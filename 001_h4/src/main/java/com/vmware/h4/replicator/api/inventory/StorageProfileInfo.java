/*
 * Immutable profile description read from JSON: a unique id, a name, a description and an
 * encryption flag. All four fields take part in equals, hashCode and toString, so two profiles
 * that share a unique id but differ in name or description are unequal.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.5")
public class StorageProfileInfo {
   public final String uniqueId;
   public final String name;
   public final String description;
   /**
    * Primitive boolean, so it cannot be null and is false when the value is absent under Jackson's
    * default settings.
    */
   public final boolean isEncryptionEnabled;

   @JsonCreator
   public StorageProfileInfo(
         @JsonProperty("uniqueId") String uniqueId,
         @JsonProperty("name") String name,
         @JsonProperty("description") String description,
         @JsonProperty("isEncryptionEnabled") boolean isEncryptionEnabled
   ) {
      this.uniqueId = uniqueId;
      this.name = name;
      this.description = description;
      this.isEncryptionEnabled = isEncryptionEnabled;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      StorageProfileInfo that = (StorageProfileInfo) o;
      // Matching uniqueId alone is not enough; every field must agree.
      return
            Objects.equals(uniqueId, that.uniqueId) &&
            Objects.equals(name, that.name) &&
            Objects.equals(description, that.description) &&
            isEncryptionEnabled == that.isEncryptionEnabled;
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes the boolean and hashes the same four fields that equals compares.
      return Objects.hash(uniqueId, name, description, isEncryptionEnabled);
   }

   @Override
   public String toString() {
      return "StorageProfileInfo{" +
            "uniqueId='" + uniqueId + '\'' +
            ", name='" + name + '\'' +
            ", description='" + description + '\'' +
            ", isEncryptionEnabled=" + isEncryptionEnabled +
            '}';
   }
}
