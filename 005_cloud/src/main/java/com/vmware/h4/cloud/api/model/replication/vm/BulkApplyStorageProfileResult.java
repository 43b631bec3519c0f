package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Outcome of a bulk storage profile apply for one VM replication. The constructor does not require
 * that exactly one of replicationInfo and error is set, so both may be null or both present.
 * Readers should check error first.
 */
public class BulkApplyStorageProfileResult {

   /* The ID of a VM replication for which the profile was applied */
   @ApiModelProperty(value = "The ID of a VM replication for which the profile was applied", example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3")
   public final String replicationId;

   /* If the profile was applied successfully, this will
    * contain up-to-date replication info */
   @ApiModelProperty("If the profile was applied successfully, this will contain up-to-date replication info")
   public final SingleVmReplicationInfo replicationInfo;

   /* If the profile could not be applied successfully to this VM replication,
    * this property will describe the respective error */
   @ApiModelProperty("If the profile could not be applied successfully to this VM replication, this property will describe the respective error")
   public final ApiError error;

   @JsonCreator
   public BulkApplyStorageProfileResult(
      @JsonProperty("replicationId") String replicationId,
      @JsonProperty("replicationInfo") SingleVmReplicationInfo replicationInfo,
      @JsonProperty("error") ApiError error) {
      this.replicationId = replicationId;
      this.replicationInfo = replicationInfo;
      this.error = error;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      BulkApplyStorageProfileResult that = (BulkApplyStorageProfileResult) o;
      // All three fields may be null, so each is compared with Objects.equals.
      return Objects.equals(replicationId, that.replicationId) &&
         Objects.equals(replicationInfo, that.replicationInfo) &&
         Objects.equals(error, that.error);
   }

   @Override
   public int hashCode() {
      return Objects.hash(replicationId, replicationInfo, error);
   }

   @Override
   public String toString() {
      return "BulkApplyStorageProfileResult{" +
         "replicationId='" + replicationId + '\'' +
         ", replicationInfo=" + replicationInfo +
         ", error=" + error +
         '}';
   }
}
