/*
 * Immutable pairing request body that Jackson builds through the annotated constructor, binding
 * each JSON property by name. The four fields carry Bean Validation constraints, which take effect
 * only when a validator is run on the object. Equality, hashing and the string form all use every
 * field.
 */
package com.vmware.h4.cloud.api.model.peer.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Pair request body model.
 * This request is used to establish a pairing with an on-premises vCenter.
 */
public class VcenterPairRequest {
   /**
    * The site must be non-null and must contain at least one character.
    */
   @NotEmpty
   public final String site;

   @Size(max = 255)
   public final String description;

   @NotEmpty
   public final String onpremTunnelCert;

   @NotNull
   public final UUID replicatorId;

   /**
    * A JSON property that is absent reaches this constructor as null, so the validation
    * constraints are what catch missing required values.
    */
   @JsonCreator
   public VcenterPairRequest(@JsonProperty("site") String site,
                             @JsonProperty("description") String description,
                             @JsonProperty("onpremTunnelCert") String onpremTunnelCert,
                             @JsonProperty("replicatorId") UUID replicatorId) {
      this.site = site;
      this.description = description;
      this.onpremTunnelCert = onpremTunnelCert;
      this.replicatorId = replicatorId;
   }

   @SuppressWarnings("SimplifiableIfStatement")
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;

      if (o == null || getClass() != o.getClass()) return false;

      VcenterPairRequest that = (VcenterPairRequest) o;

      // Each field is compared with Objects.equals, so two null values count as equal; hashCode
      // uses the same four fields, which keeps it consistent with this method.
      return Objects.equals(site, that.site) &&
             Objects.equals(description, that.description) &&
             Objects.equals(onpremTunnelCert, that.onpremTunnelCert) &&
             Objects.equals(replicatorId, that.replicatorId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(site, description, onpremTunnelCert, replicatorId);
   }

   @Override
   public String toString() {
      return "VcenterPairRequest{" +
             "site='" + site + '\'' +
             ", description='" + description + '\'' +
             ", onpremTunnelCert='" + onpremTunnelCert + '\'' +
             ", replicatorId=" + replicatorId +
             '}';
   }
}
