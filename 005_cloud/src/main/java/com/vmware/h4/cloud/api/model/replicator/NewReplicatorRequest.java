/*
 * Request body for registering a replicator. It combines the remote replicator's API address,
 * thumbprint and credentials, inherited from RemoteReplicatorDetails, with an optional
 * description. Jackson fills it from JSON. Callers holding an Optional description use the second
 * constructor. remoteReplicatorDetails drops the description and passes on only the parent type.
 */
package com.vmware.h4.cloud.api.model.replicator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.manager.api.RemoteReplicatorDetails;

import java.util.Objects;
import java.util.Optional;

@Since("4")
public class NewReplicatorRequest extends RemoteReplicatorDetails {
   public final String description;

   @JsonCreator
   public NewReplicatorRequest(
         @JsonProperty("description") String description,
         @JsonProperty("apiUrl") String apiUrl,
         @JsonProperty("apiThumbprint") String apiThumbprint,
         @JsonProperty("rootPassword") String rootPassword,
         @JsonProperty("ssoUser") String ssoUser,
         @JsonProperty("ssoPassword") String ssoPassword) {
      super(apiUrl, apiThumbprint, rootPassword, ssoUser, ssoPassword);
      this.description = description;
   }

   /**
    * Unwraps the Optional, so an empty one stores a null description. Passing a null Optional
    * itself throws NullPointerException.
    */
   public NewReplicatorRequest(
         Optional<String> description,
         String apiUrl,
         String apiThumbprint,
         String rootPassword,
         String ssoUser,
         String ssoPassword) {
      this(
            description.orElse(null),
            apiUrl,
            apiThumbprint,
            rootPassword,
            ssoUser,
            ssoPassword);
   }

   /**
    * Builds a new object of exactly the parent class instead of returning this, so the result
    * carries no description and is not a NewReplicatorRequest.
    */
   public RemoteReplicatorDetails remoteReplicatorDetails() {
      return new RemoteReplicatorDetails(this.apiUrl, this.apiThumbprint, this.rootPassword,
            this.ssoUser, this.ssoPassword);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The parent comparison runs before description, so the credentials and URL must match as
      // well as the description.
      if (!super.equals(o)) {
         return false;
      }
      NewReplicatorRequest that = (NewReplicatorRequest) o;
      return Objects.equals(description, that.description);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), description);
   }

   /**
    * Replaces both passwords with (censored), so logging through toString does not print them.
    * apiUrl, apiThumbprint and ssoUser print as they are.
    */
   @Override
   public String toString() {
      return "NewReplicatorRequest{" +
            "description='" + description + '\'' +
            ", apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            ", rootPassword=(censored)" +
            ", ssoUser='" + ssoUser + '\'' +
            ", ssoPassword=(censored)" +
            '}';
   }
}
