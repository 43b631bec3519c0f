/*
 * Request body that applies a storage profile to a running VM replication, optionally with
 * per-disk settings. The id may be null, which, as the API text describes, re-applies the current
 * profile. The disk list is hidden from the generated API documentation. equals and hashCode
 * compare both fields null-safely; list equality depends on order, so the same disks in a
 * different order do not match.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

@ApiModel(
      description = "Allows a storage profile to be applied/reapplied to an ongoing replication."
)
public class StorageProfileSettings {
   @ApiModelProperty(
         value = "The storage profile to be applied to the VM replication. If null is specified "
            + "the current storage profile will be re-applied "
            + "(this will cause changes in the existing storage profile made in VC to take effect, "
            + "possibly migrating the replication and its related independent disk to a new "
            + "datastore).",
         example = "91932be0-b038-4667-a9ed-cefa4c08d7f4"
   )
   public final String storageProfileId;

   /**
    * Hidden from the API model, but Jackson still reads it from the "vmDiskSettings" key; it is
    * null when the key is absent.
    */
   @ApiModelProperty(hidden = true)
   @Since("4.7")
   public final List<VmDiskSettings> vmDiskSettings;

   @JsonCreator
   public StorageProfileSettings(@JsonProperty("storageProfileId") String storageProfileId, @JsonProperty("vmDiskSettings") List<VmDiskSettings> vmDiskSettings) {
      this.storageProfileId = storageProfileId;
      this.vmDiskSettings = vmDiskSettings;
   }

   @Override
   public String toString() {
      return "StorageProfileSettings{" +
            "storageProfileId='" + storageProfileId + '\'' +
            ", vmDiskSettings=" + vmDiskSettings +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      StorageProfileSettings that = (StorageProfileSettings) o;
      return Objects.equals(storageProfileId, that.storageProfileId) &&
            Objects.equals(vmDiskSettings, that.vmDiskSettings);
   }

   @Override
   public int hashCode() {
      // Objects.hash over two values gives 31*(31+h(id))+h(list), with null counted as 0, so an
      // instance with both fields null hashes to 961.
      return Objects.hash(storageProfileId, vmDiskSettings);
   }
}
