/*
 * Immutable pair of a disk key and a storage profile string, built by Jackson through the
 * annotated constructor. It compares, hashes and prints by both values.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class VmDiskSettings {

   /**
    * A primitive int, so an absent diskKey deserializes to 0 under default Jackson settings.
    */
   public final int diskKey;
   public final String storageProfile;

   @JsonCreator
   public VmDiskSettings(@JsonProperty("diskKey") final int diskKey,
         @JsonProperty("storageProfile") final String storageProfile) {
      this.diskKey = diskKey;
      this.storageProfile = storageProfile;
   }

   @Override
   public String toString() {
      return "VmDiskSettings{" + "diskKey=" + diskKey + ", storageProfile='" + storageProfile + '\'' + '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      final VmDiskSettings that = (VmDiskSettings) o;
      // Equal only when diskKey and storageProfile both match. A null profile on both sides counts
      // as a match.
      return diskKey == that.diskKey && Objects.equals(storageProfile, that.storageProfile);
   }

   @Override
   public int hashCode() {
      return Objects.hash(diskKey, storageProfile);
   }
}
