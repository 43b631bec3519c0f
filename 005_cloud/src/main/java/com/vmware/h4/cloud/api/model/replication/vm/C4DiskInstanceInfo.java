/*
 * Wraps the device key of one replicated disk for the API. It is immutable, it is created from
 * JSON or from a manager-side disk record, and it compares and hashes by that key alone.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Instance details for a replicated disk.")
public class C4DiskInstanceInfo {
   @ApiModelProperty(
      value = "Represents the disk device key.",
      example = "2000"
   )
   public final int diskKey;

   @JsonCreator
   public C4DiskInstanceInfo(@JsonProperty("diskKey") int diskKey) {
      this.diskKey = diskKey;
   }

   @Override
   public String toString() {
      return "C4DiskInstanceInfo{" +
         "diskKey=" + diskKey +
         '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      C4DiskInstanceInfo that = (C4DiskInstanceInfo) o;
      // Two infos are equal exactly when their disk keys match, for example 2000 and 2000.
      return diskKey == that.diskKey;
   }

   @Override
   public int hashCode() {
      return Objects.hash(diskKey);
   }
}
