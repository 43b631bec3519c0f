/*
 * Identifies where a replication lives as a pair of site name and replicator UUID, bound from JSON
 * through the annotated constructor and documented for Swagger through its annotations. equals and
 * hashCode treat two locations with the same site and id as the same value, even when either part
 * is null.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.UUID;

@ApiModel(description = "Represents the location of a replication.")
public class ReplicationLocation {

   @ApiModelProperty(value = "The site where the Replicator Service resides.", example = "site1")
   public final String site;

   @ApiModelProperty(value = "Identifier of the Replicator Service instance.", example = "a336f29d-2e84-45f7-9b5a-286c078c7691")
   public final UUID replicatorId;

   @JsonCreator
   public ReplicationLocation(
         @JsonProperty("site") String site,
         @JsonProperty("replicatorId") UUID replicatorId) {

      this.site = site;
      this.replicatorId = replicatorId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Uses instanceof rather than a class comparison, so an instance of a subclass can equal a
      // ReplicationLocation; a null argument fails this test and returns false.
      if (!(o instanceof ReplicationLocation)) return false;

      ReplicationLocation that = (ReplicationLocation) o;

      if (site != null ? !site.equals(that.site) : that.site != null) return false;
      return replicatorId != null ? replicatorId.equals(that.replicatorId) : that.replicatorId == null;
   }

   @Override
   public int hashCode() {
      // Combines both fields with the usual 31 multiplier, a null field adding 0, over the same
      // fields that equals compares.
      int result = site != null ? site.hashCode() : 0;
      result = 31 * result + (replicatorId != null ? replicatorId.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "ReplicationLocation{" +
            "site='" + site + '\'' +
            ", replicatorId=" + replicatorId +
            '}';
   }
}
