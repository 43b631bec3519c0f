/*
 * Immutable pair-request payload of five strings, filled by Jackson through the annotated
 * constructor and compared by value. The NotNull and Size constraints are bean-validation
 * metadata: the constructor itself checks nothing, so they apply only where a validator is run on
 * the object, and Size accepts a null description.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Holds relevant data for a pair request.
 */
@Since("4.5")
public class OnpremPairDetails {
   @NotNull
   public final String site;
   @NotNull
   public final String mgmtEndpoint;
   @NotNull
   public final String tunnelCert;
   @Size(max = 255)
   public final String description;
   @NotNull
   public final String managerCertThumbprint;

   /**
    * Jackson maps each JSON property by name to the matching parameter; a property left out of the
    * input arrives as null.
    */
   @JsonCreator
   public OnpremPairDetails(@JsonProperty("site") String site,
                            @JsonProperty("mgmtEndpoint") String mgmtEndpoint,
                            @JsonProperty("tunnelCert") String tunnelCert,
                            @JsonProperty("description") String description,
                            @JsonProperty("managerCertThumbprint") String managerCertThumbprint) {
      this.site = site;
      this.mgmtEndpoint = mgmtEndpoint;
      this.tunnelCert = tunnelCert;
      this.description = description;
      this.managerCertThumbprint = managerCertThumbprint;
   }

   @Override
   public String toString() {
      // Renders every field, including the tunnel certificate and thumbprint strings in full.
      return "OnpremPairDetails{" +
            "site='" + site + '\'' +
            ", mgmtEndpoint='" + mgmtEndpoint + '\'' +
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
      OnpremPairDetails that = (OnpremPairDetails) o;
      // Two instances are equal only when all five fields match, with null matching only null;
      // Objects.equals avoids a NullPointerException on unset fields.
      return Objects.equals(site, that.site) &&
            Objects.equals(mgmtEndpoint, that.mgmtEndpoint) &&
            Objects.equals(tunnelCert, that.tunnelCert) &&
            Objects.equals(description, that.description) &&
            Objects.equals(managerCertThumbprint, that.managerCertThumbprint);
   }

   @Override
   public int hashCode() {
      return Objects.hash(site, mgmtEndpoint, tunnelCert, description, managerCertThumbprint);
   }
}
