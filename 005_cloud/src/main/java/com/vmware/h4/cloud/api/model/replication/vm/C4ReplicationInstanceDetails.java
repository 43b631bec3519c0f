/*
 * Extends a replication point-in-time instance with the list of disks it includes, as exposed by
 * the cloud API. It is built either by Jackson or by converting a manager-side
 * ReplicationInstanceDetails in the static factory. Equality and hashing combine the inherited
 * instance fields with the disk list.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@ApiModel(description = "Represents an point-in-time instance that can recovered to.")
public class C4ReplicationInstanceDetails extends ReplicationInstance {

   /**
    * The list is stored as passed, without a copy, and is null when the JSON omits it.
    */
   @ApiModelProperty(value = "An array of disks included in the instance.")
   @Since("3.5")
   public final List<C4DiskInstanceInfo> disksInfo;

   @JsonCreator
   public C4ReplicationInstanceDetails(
      @JsonProperty("key") String key,
      @JsonProperty("sequenceNumber") long sequenceNumber,
      @JsonProperty("timestamp") long timestamp,
      @JsonProperty("transferBytes") long transferBytes,
      @JsonProperty("transferSeconds") long transferSeconds,
      @JsonProperty("quiescedType") QuiescedType quiescedType,
      @JsonProperty("disksInfo") List<C4DiskInstanceInfo> disksInfo,
      @JsonProperty("isPinned") Boolean isPinned) {
      // All scalar fields, including isPinned, are kept by the parent ReplicationInstance.
      super(key, sequenceNumber, timestamp, transferBytes, transferSeconds, quiescedType, isPinned);
      this.disksInfo = disksInfo;
   }

   /**
    * Copies the scalar fields unchanged and turns each manager disk record into a
    * C4DiskInstanceInfo that keeps only diskKey, preserving order. A null diskInstanceInfos list
    * throws NullPointerException when stream() is called on it.
    */
   public static C4ReplicationInstanceDetails fromManagerInstanceDetails(ReplicationInstanceDetails details) {

      return new C4ReplicationInstanceDetails(
         details.key,
         details.sequenceNumber,
         details.timestamp,
         details.transferBytes,
         details.transferSeconds,
         details.quiescedType,
         details.diskInstanceInfos
            .stream()
            .map(disk -> new C4DiskInstanceInfo(disk.diskKey))
            .collect(Collectors.toList()),
         details.isPinned
      );
   }

   @Override
   public String toString() {
      return "C4ReplicationInstanceDetails{" +
         "disksInfo=" + disksInfo +
         ", key='" + key + '\'' +
         ", sequenceNumber=" + sequenceNumber +
         ", timestamp=" + timestamp +
         ", transferBytes=" + transferBytes +
         ", transferSeconds=" + transferSeconds +
         ", quiescedType=" + quiescedType +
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
      // The parent compares the shared instance fields before the disk lists are checked.
      if (!super.equals(o)) {
         return false;
      }
      C4ReplicationInstanceDetails that = (C4ReplicationInstanceDetails) o;
      // List equality depends on order, so the same disks in a different order make the instances
      // unequal.
      return Objects.equals(disksInfo, that.disksInfo);
   }

   @Override
   public int hashCode() {
      // The parent hash is included so that hashCode stays consistent with equals.
      return Objects.hash(super.hashCode(), disksInfo);
   }
}
