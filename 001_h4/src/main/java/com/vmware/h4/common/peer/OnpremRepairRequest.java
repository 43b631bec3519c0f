/*
 * Repair-request payload with the same shape as the pair request, minus the management endpoint.
 * Jackson fills its four final strings through the annotated constructor. The NotNull and Size(max
 * = 255) constraints take effect only when a bean validator checks the instance, not at
 * construction.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Holds relevant data for a repair request.
 */
@Since("4.5")
public class OnpremRepairRequest {
   @NotNull
   public final String site;
   @NotNull
   public final String tunnelCert;
   @Size(max = 255)
   public final String description;
   @NotNull
   public final String managerCertThumbprint;

   @JsonCreator
   public OnpremRepairRequest(@JsonProperty("site") String site,
                              @JsonProperty("tunnelCert") String tunnelCert,
                              @JsonProperty("description") String description,
                              @JsonProperty("managerCertThumbprint") String managerCertThumbprint) {
      this.site = site;
      this.tunnelCert = tunnelCert;
      this.description = description;
      this.managerCertThumbprint = managerCertThumbprint;
   }

   @Override
   public String toString() {
      return "OnpremRepairRequest{" +
            "site='" + site + '\'' +
            ", tunnelCert='" + tunnelCert + '\'' +
            ", description='" + description + '\'' +
            ", managerCertThumbprint='" + managerCertThumbprint + '\'' +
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
      OnpremRepairRequest that = (OnpremRepairRequest) o;
      // Same-class instances are equal when site, tunnel certificate, description and thumbprint
      // all match; because of the getClass check, a subclass or any other type is never equal.
      return Objects.equals(site, that.site) &&
            Objects.equals(tunnelCert, that.tunnelCert) &&
            Objects.equals(description, that.description) &&
            Objects.equals(managerCertThumbprint, that.managerCertThumbprint);
   }

   @Override
   public int hashCode() {
      // Hashes the same four fields that equals compares, so equal objects always get equal hash
      // codes.
      return Objects.hash(site, tunnelCert, description, managerCertThumbprint);
   }
}
