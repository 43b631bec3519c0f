/*
 * Immutable JSON value that locates one disk's backing file within a replication instance. It
 * holds the disk key, the vCenter ID, the datastore's managed object ID and UUID, the file path
 * and whether this is the base disk. Instances are built only through the JSON creator
 * constructor, which stores its arguments unchanged. Objects compare by value over all six fields.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Contains details of disk changes as part of an instance. Points to the redo-log files backing the instance.")
public class DiskInstanceInfo {

   @ApiModelProperty("The disk key.")
   public final int diskKey;

   @ApiModelProperty("The ID of the vCenter.")
   public final String vcId;

   @ApiModelProperty("The managed object ID of the datastore where the disk resides.")
   public final String datastoreId;

   @ApiModelProperty("The datastore UUID where the disk resides.")
   public final String datastoreUuid;

   @ApiModelProperty("The path of the disk.")
   public final String path;

   @ApiModelProperty("Whether the disk is a base disk.")
   public final boolean isBaseDisk;

   @JsonCreator
   public DiskInstanceInfo(@JsonProperty("diskKey") int diskKey,
                           @JsonProperty("vcId") String vcId,
                           @JsonProperty("datastoreId") String datastoreId,
                           @JsonProperty("datastoreUuid") String datastoreUuid,
                           @JsonProperty("path") String path,
                           @JsonProperty("isBaseDisk") boolean isBaseDisk) {
      // No argument is validated or normalized. Null strings from JSON are kept and are handled by
      // the null-safe equals and hashCode and by string concatenation in toString.
      this.diskKey = diskKey;
      this.vcId = vcId;
      this.datastoreId = datastoreId;
      this.datastoreUuid = datastoreUuid;
      this.path = path;
      this.isBaseDisk = isBaseDisk;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DiskInstanceInfo that = (DiskInstanceInfo) o;
      // The primitive fields are checked first as the cheap tests, then the four nullable strings
      // through Objects.equals. Two disks with the same key but different paths are unequal.
      return diskKey == that.diskKey &&
              isBaseDisk == that.isBaseDisk &&
              Objects.equals(vcId, that.vcId) &&
              Objects.equals(datastoreId, that.datastoreId) &&
              Objects.equals(datastoreUuid, that.datastoreUuid) &&
              Objects.equals(path, that.path);
   }

   @Override
   public int hashCode() {
      // Hashes the same six fields that equals compares, so equal objects always share a hash
      // code.
      return Objects.hash(diskKey, vcId, datastoreId, datastoreUuid, path, isBaseDisk);
   }

   @Override
   public String toString() {
      return "DiskInstanceInfo{" +
              "diskKey=" + diskKey +
              ", vcId='" + vcId + '\'' +
              ", datastoreId='" + datastoreId + '\'' +
              ", datastoreUuid='" + datastoreUuid + '\'' +
              ", path='" + path + '\'' +
              ", isBaseDisk=" + isBaseDisk +
              '}';
   }
}
