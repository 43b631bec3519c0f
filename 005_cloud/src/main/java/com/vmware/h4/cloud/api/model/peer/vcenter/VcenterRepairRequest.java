/*
 * Immutable re-pairing request body that Jackson binds from three JSON properties. It differs from
 * the pairing request in two ways: there is no site, and there is no length limit on the
 * description. Equality and hashing cover all three fields.
 */
package com.vmware.h4.cloud.api.model.peer.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Repair request body model. This request is used to re-establish a pairing with an on-premises vCenter.
 */
public class VcenterRepairRequest {
   /**
    * No constraint applies to this field, so the description may be null, empty or of any length.
    */
   public final String description;

   /**
    * The tunnel certificate must be non-null and non-empty once a validator runs on the object.
    */
   @NotEmpty
   public final String onpremTunnelCert;

   /**
    * The replicator ID is required; only its presence is checked.
    */
   @NotNull
   public final UUID replicatorId;

   /**
    * An absent JSON property arrives here as null and is caught only by the constraints above.
    */
   @JsonCreator
   public VcenterRepairRequest(@JsonProperty("description") String description,
                               @JsonProperty("onpremTunnelCert") String onpremTunnelCert,
                               @JsonProperty("replicatorId") UUID replicatorId) {
      this.description = description;
      this.onpremTunnelCert = onpremTunnelCert;
      this.replicatorId = replicatorId;
   }

   @SuppressWarnings("SimplifiableIfStatement")
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;

      if (o == null || getClass() != o.getClass()) return false;

      VcenterRepairRequest that = (VcenterRepairRequest) o;

      // Null-safe comparison of all three fields, matching the fields that hashCode combines.
      return Objects.equals(description, that.description) &&
             Objects.equals(onpremTunnelCert, that.onpremTunnelCert) &&
             Objects.equals(replicatorId, that.replicatorId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(description, onpremTunnelCert, replicatorId);
   }

   @Override
   public String toString() {
      return "VcenterPairRequest{" +
             "description='" + description + '\'' +
             ", onpremTunnelCert='" + onpremTunnelCert + '\'' +
             ", replicatorId=" + replicatorId +
             '}';
   }
}
