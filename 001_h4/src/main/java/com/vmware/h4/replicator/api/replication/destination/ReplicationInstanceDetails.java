/*
 * Extends a point-in-time instance with a list of per-disk information. The superclass holds and
 * compares the common fields, this class adds the list, and toReplicationInstance strips the list
 * off to give back the plain form.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

@Api(value = "${replication.instance.details.example}")
@ApiModel(description = "Represents an point-in-time instance that can recovered to.")
public class ReplicationInstanceDetails extends ReplicationInstance {

   @ApiModelProperty(example = "", value = "Information about each disk.")
   public final List<DiskInstanceInfo> diskInstanceInfos;

   /**
    * The parameter order puts isPinned before quiescedType, the reverse of the superclass
    * constructor, and the super call swaps them back; the two types differ, so passing them in the
    * wrong order fails to compile.
    */
   @JsonCreator
   public ReplicationInstanceDetails(@JsonProperty("key") String key,
                                     @JsonProperty("sequenceNumber") long sequenceNumber,
                                     @JsonProperty("timestamp") long timestamp,
                                     @JsonProperty("transferBytes") long transferBytes,
                                     @JsonProperty("transferSeconds") long transferSeconds,
                                     @JsonProperty("isPinned") Boolean isPinned,
                                     @JsonProperty("quiescedType") QuiescedType quiescedType,
                                     @JsonProperty("diskInstanceInfos") List<DiskInstanceInfo> diskInstanceInfos) {
      super(key, sequenceNumber, timestamp, transferBytes, transferSeconds, quiescedType, isPinned);
      this.diskInstanceInfos = diskInstanceInfos;
   }

   /**
    * Builds a new base instance from the seven inherited fields and drops the disk list; the
    * result never equals this object, because equals compares classes.
    */
   public ReplicationInstance toReplicationInstance() {
      return new ReplicationInstance(key, sequenceNumber, timestamp, transferBytes, transferSeconds, quiescedType, isPinned);
   }

   @Override
   public String toString() {
      return "ReplicationInstanceDetails{" +
            ", diskInstanceInfos=" + diskInstanceInfos +
            ", key='" + key + '\'' +
            ", sequenceNumber=" + sequenceNumber +
            ", timestamp=" + timestamp +
            ", transferBytes=" + transferBytes +
            ", transferSeconds=" + transferSeconds +
            ", quiescedType=" + quiescedType +
            ", isPinned=" + isPinned +
            '}';
   }

   /**
    * getClass rather than instanceof keeps equality symmetric with the base class: a details
    * object and a plain instance are unequal even with the same fields, and the disk list is
    * compared only after super.equals passes.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      ReplicationInstanceDetails that = (ReplicationInstanceDetails) o;
      return Objects.equals(diskInstanceInfos, that.diskInstanceInfos);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), diskInstanceInfos);
   }
}
