/*
 * Bundles four values for a bulk SLA profile reconfiguration: a profile id, an org, a list of
 * replication ids and a new profile id. Jackson fills the four final fields through the annotated
 * constructor, and equals, hashCode and toString use all four.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class C4ReplicationSlaProfileReconfigureSettings {

    public final String slaProfileId;
    public final String org;
    /**
     * A list, so equality depends on the order of ids, and duplicate ids are kept.
     */
    public final List<String> replicationIds;
    public final String newSlaProfileId;

   @JsonCreator
   public C4ReplicationSlaProfileReconfigureSettings(@JsonProperty("slaProfileId") String slaProfileId,
                                                     @JsonProperty("org") String org,
                                                     @JsonProperty("replicationIds") List<String> replicationIds,
                                                     @JsonProperty("newSlaProfileId") String newSlaProfileId) {
      this.slaProfileId = slaProfileId;
      this.org = org;
      // The caller's list reference is stored directly, so later changes to that list show through
      // this object.
      this.replicationIds = replicationIds;
      this.newSlaProfileId = newSlaProfileId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      // The getClass check limits equality to objects of exactly this class.
      if (o == null || getClass() != o.getClass())
         return false;
      C4ReplicationSlaProfileReconfigureSettings that = (C4ReplicationSlaProfileReconfigureSettings) o;
      return Objects.equals(slaProfileId, that.slaProfileId)
            && Objects.equals(org, that.org)
            && Objects.equals(replicationIds, that.replicationIds)
            && Objects.equals(newSlaProfileId, that.newSlaProfileId);
   }

   @Override
   public int hashCode() {
      // Hashes the same four fields that equals compares, so equal requests hash alike.
      return Objects.hash(slaProfileId, org, replicationIds, newSlaProfileId);
   }

   @Override
   public String toString() {
      return "C4ReplicationBulkReconfigureSettings [slaProfileId=" + slaProfileId + ", org=" + org + ", replicationIds="
            + replicationIds + ", newSlaProfileId=" + newSlaProfileId + "]";
   }
}
