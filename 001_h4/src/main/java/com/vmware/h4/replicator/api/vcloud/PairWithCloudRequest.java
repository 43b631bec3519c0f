/*
 * Immutable pairing request read from JSON. It holds the remote API URL and thumbprint, policy
 * flags, polymorphic cloud credentials, a site name and description, and local login details. Bean
 * Validation constraints mark which fields must be present, equals and hashCode cover all nine
 * fields, and toString hides the local password.
 */
package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class PairWithCloudRequest {
   @NotBlank
   public final String apiUrl;
   /**
    * thumbprint carries no constraint, so null or empty passes validation.
    */
   public final String thumbprint;
   public final boolean requireOnpremAuth;
   public final Boolean allowLogCollectionFromCloud;
   @NotNull
   public final CloudCredentials cloudCredentials;
   @NotBlank
   public final String site;
   @Size(max = 255)
   public final String description;
   @NotBlank
   public final String localUser;
   @NotBlank
   public final String localPassword;

   /**
    * Jackson calls this with properties matched by name. A missing requireOnpremAuth becomes false
    * by default, while missing reference fields become null and are caught only if validation
    * runs.
    */
   @JsonCreator
   public PairWithCloudRequest(@JsonProperty("apiUrl") String apiUrl,
                               @JsonProperty("thumbprint") String thumbprint,
                               @JsonProperty("requireOnpremAuth") boolean requireOnpremAuth,
                               @JsonProperty("allowLogCollectionFromCloud") Boolean allowLogCollectionFromCloud,
                               @JsonProperty("cloudCredentials") CloudCredentials cloudCredentials,
                               @JsonProperty("site") String site,
                               @JsonProperty("description") String description,
                               @JsonProperty("localUser") String localUser,
                               @JsonProperty("localPassword") String localPassword) {
      this.apiUrl = apiUrl;
      this.thumbprint = thumbprint;
      this.requireOnpremAuth = requireOnpremAuth;
      this.allowLogCollectionFromCloud = allowLogCollectionFromCloud;
      this.cloudCredentials = cloudCredentials;
      this.site = site;
      this.description = description;
      this.localUser = localUser;
      this.localPassword = localPassword;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      // instanceof admits subclasses. Equality includes localPassword and, through the credential
      // classes' own equals, the password or token inside cloudCredentials.
      if (!(o instanceof PairWithCloudRequest))
         return false;
      PairWithCloudRequest that = (PairWithCloudRequest)o;
      return requireOnpremAuth == that.requireOnpremAuth &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(thumbprint, that.thumbprint) &&
            Objects.equals(allowLogCollectionFromCloud, that.allowLogCollectionFromCloud) &&
            Objects.equals(cloudCredentials, that.cloudCredentials) &&
            Objects.equals(site, that.site) &&
            Objects.equals(description, that.description) &&
            Objects.equals(localUser, that.localUser) &&
            Objects.equals(localPassword, that.localPassword);
   }

   @Override
   public int hashCode() {
      return Objects.hash(apiUrl, thumbprint, requireOnpremAuth, allowLogCollectionFromCloud, cloudCredentials, site, description,
                          localUser, localPassword);
   }

   @Override
   public String toString() {
      // cloudCredentials prints through its subclass toString, which hides its secret, and
      // localPassword is replaced by a marker.
      return "PairWithCloudRequest{" +
            "apiUrl='" + apiUrl + '\'' +
            ", thumbprint='" + thumbprint + '\'' +
            ", requireOnpremAuth=" + requireOnpremAuth +
            ", allowLogCollectionFromCloud=" + allowLogCollectionFromCloud +
            ", cloudCredentials=" + cloudCredentials +
            ", site='" + site + '\'' +
            ", description='" + description + '\'' +
            ", localUser='" + localUser + '\'' +
            ", localPassword=(censored)}";
   }
}
