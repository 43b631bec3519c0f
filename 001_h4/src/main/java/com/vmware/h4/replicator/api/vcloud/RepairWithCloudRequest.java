/*
 * Immutable request with the same shape as the pairing request minus the site name, read from JSON
 * through the annotated constructor. Constraints mark apiUrl, cloudCredentials and both local
 * login fields as required. equals and hashCode use all eight fields, and toString hides the local
 * password.
 */
package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class RepairWithCloudRequest {
   @NotBlank
   public final String apiUrl;
   public final String thumbprint;
   public final boolean requireOnpremAuth;
   public final Boolean allowLogCollectionFromCloud;
   @NotNull
   public final CloudCredentials cloudCredentials;
   /**
    * Unlike the pairing request, description has no size limit here, and null is accepted.
    */
   public final String description;
   @NotBlank
   public final String localUser;
   @NotBlank
   public final String localPassword;

   @JsonCreator
   public RepairWithCloudRequest(@JsonProperty("apiUrl") String apiUrl,
                                 @JsonProperty("thumbprint") String thumbprint,
                                 @JsonProperty("requireOnpremAuth") boolean requireOnpremAuth,
                                 @JsonProperty("allowLogCollectionFromCloud") Boolean allowLogCollectionFromCloud,
                                 @JsonProperty("cloudCredentials") CloudCredentials cloudCredentials,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("localUser") String localUser,
                                 @JsonProperty("localPassword") String localPassword) {
      this.apiUrl = apiUrl;
      this.thumbprint = thumbprint;
      // Because the flag is primitive, a JSON body without requireOnpremAuth yields false, while
      // allowLogCollectionFromCloud stays null when absent.
      this.requireOnpremAuth = requireOnpremAuth;
      this.allowLogCollectionFromCloud = allowLogCollectionFromCloud;
      this.cloudCredentials = cloudCredentials;
      this.description = description;
      this.localUser = localUser;
      this.localPassword = localPassword;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (!(o instanceof RepairWithCloudRequest))
         return false;
      RepairWithCloudRequest that = (RepairWithCloudRequest)o;
      // The primitive comparison runs first. Reference fields compare with Objects.equals, so two
      // null fields count as equal.
      return requireOnpremAuth == that.requireOnpremAuth &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(thumbprint, that.thumbprint) &&
            Objects.equals(allowLogCollectionFromCloud, that.allowLogCollectionFromCloud) &&
            Objects.equals(cloudCredentials, that.cloudCredentials) &&
            Objects.equals(description, that.description) &&
            Objects.equals(localUser, that.localUser) &&
            Objects.equals(localPassword, that.localPassword);
   }

   @Override
   public int hashCode() {
      // Uses the same eight fields as equals, so equal objects always get equal hashes.
      return Objects.hash(apiUrl, thumbprint, requireOnpremAuth, allowLogCollectionFromCloud, cloudCredentials, description, localUser,
                          localPassword);
   }

   @Override
   public String toString() {
      // cloudCredentials is printed through its own toString, which keeps its secret out, and
      // localPassword is replaced by a marker.
      return "RepairWithCloudRequest{" +
            "apiUrl='" + apiUrl + '\'' +
            ", thumbprint='" + thumbprint + '\'' +
            ", requireOnpremAuth=" + requireOnpremAuth +
            ", allowLogCollectionFromCloud=" + allowLogCollectionFromCloud +
            ", cloudCredentials='" + cloudCredentials + '\'' +
            ", description='" + description + '\'' +
            ", localUser='" + localUser + '\'' +
            ", localPassword=(censored)}";
   }
}
