package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Provides information for updating a changed independent non-persistent disk.
 */
public class UpdateIndependentDiskRequest {

   /**
    * The UUID of the vCenter Server instance where the replicated virtual machine is placed.
    */
   public final String vcId;

   /**
    * The ID of the replicated virtual machine.
    */
   public final String vmId;

   /**
    * The updated size requirement of the independent non-persistent disk.
    */
   public final long spaceRequirement;

   /**
    * spaceRequirement is a primitive long, so a missing JSON value becomes 0. The unit is not
    * stated here.
    */
   @JsonCreator
   public UpdateIndependentDiskRequest(
         @JsonProperty("vcId") String vcId,
         @JsonProperty("vmId") String vmId,
         @JsonProperty("spaceRequirement") long spaceRequirement) {

      this.vcId = vcId;
      this.vmId = vmId;
      this.spaceRequirement = spaceRequirement;
   }


   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("UpdateIndependentDiskRequest{");
      sb.append("vcId='").append(vcId).append('\'');
      sb.append(", vmId='").append(vmId).append('\'');
      sb.append(", spaceRequirement=").append(spaceRequirement);
      sb.append('}');
      return sb.toString();
   }

   /**
    * All three fields take part in equality, and hashCode uses the same three, so the two stay
    * consistent.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      UpdateIndependentDiskRequest that = (UpdateIndependentDiskRequest) o;
      return spaceRequirement == that.spaceRequirement &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(vmId, that.vmId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(vcId, vmId, spaceRequirement);
   }
}
