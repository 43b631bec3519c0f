/*
 * Immutable JSON value that says where one disk of a replication is placed on the destination. It
 * holds the disk key, datastore, path on that datastore and a seed flag, plus optional storage
 * profile and content IDs. Two with-methods each return a copy that differs in one optional field
 * and leave the original intact. Equality and hashing are by value over all six fields.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Placement settings for disks. Used to place the disks in pre-selected folders/datastores.")
@Api("${disk.placement.example}")
public class DiskPlacement {

   @ApiModelProperty(value = "The disk key.")
   @NotNull
   public final int diskKey;

   @ApiModelProperty(value = "The managed object ID of the datastore.")
   @NotNull
   public final String datastoreId;

   @ApiModelProperty(value = "The path of the disk on the datastore.")
   @NotNull
   public final String diskPath;

   @ApiModelProperty(value = "Whether the disk is a seed disk.")
   @NotNull
   public final boolean isSeed;

   @ApiModelProperty(value = "The managed object ID of the storage profile.")
   public final String storageProfileId;

   @ApiModelProperty(value = "The content ID of the disk.")
   @Since("4.3")
   public final String contentId;

   @JsonCreator
   public DiskPlacement(@JsonProperty("diskKey") int diskKey,
                        @JsonProperty("datastoreId") String datastoreId,
                        @JsonProperty("diskPath") String diskPath,
                        @JsonProperty("isSeed") boolean isSeed,
                        @JsonProperty("storageProfileId") String storageProfileId,
                        @JsonProperty("contentId") String contentId) {
      // Stores the arguments as given. The NotNull annotations take effect only where a Bean
      // Validation validator is run on the object, not in this constructor.
      this.diskKey = diskKey;
      this.datastoreId = datastoreId;
      this.diskPath = diskPath;
      this.isSeed = isSeed;
      this.storageProfileId = storageProfileId;
      this.contentId = contentId;
   }

   public DiskPlacement withContentId(String contentId) {
      // Copies all other fields and swaps in the new content ID; passing null clears it in the
      // copy.
      return new DiskPlacement(diskKey, datastoreId, diskPath, isSeed, storageProfileId, contentId);
   }

   public DiskPlacement withStorageProfileId(String storageProfileId) {
      // Uses the same copy pattern for the storage profile ID. Chaining withContentId and
      // withStorageProfileId sets both fields.
      return new DiskPlacement(diskKey, datastoreId, diskPath, isSeed, storageProfileId, contentId);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DiskPlacement that = (DiskPlacement) o;
      // The field order here differs from hashCode, which does no harm because both cover the same
      // six fields.
      return diskKey == that.diskKey &&
              isSeed == that.isSeed &&
              Objects.equals(datastoreId, that.datastoreId) &&
              Objects.equals(diskPath, that.diskPath) &&
              Objects.equals(contentId, that.contentId) &&
              Objects.equals(storageProfileId, that.storageProfileId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(diskKey, datastoreId, diskPath, isSeed, storageProfileId, contentId);
   }

   @Override
   public String toString() {
      return "DiskPlacement{" +
              "diskKey=" + diskKey +
              ", datastoreId='" + datastoreId + '\'' +
              ", diskPath='" + diskPath + '\'' +
              ", isSeed=" + isSeed +
              ", storageProfileId='" + storageProfileId + '\'' +
              ", contentId='" + contentId + '\'' +
              '}';
   }
}
