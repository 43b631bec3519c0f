/*
 * Immutable JSON request holding an API URL, an optional thumbprint and polymorphic cloud
 * credentials, compared by value on all three fields.
 */
package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

@Since("4.7")
public class ValidateVcdCredentials {

   @NotBlank
   public final String apiUrl;
   public final String thumbprint;
   /**
    * Only apiUrl carries a constraint, so credentials may deserialize as null and still pass
    * validation; its concrete type comes from the type property.
    */
   public final CloudCredentials credentials;

   @JsonCreator
   public ValidateVcdCredentials(@JsonProperty("apiUrl") String apiUrl,
                                 @JsonProperty("thumbprint") String thumbprint,
                                 @JsonProperty("credentials") CloudCredentials credentials) {
      this.apiUrl = apiUrl;
      this.thumbprint = thumbprint;
      this.credentials = credentials;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // A null argument fails instanceof and returns false. Credentials compare through the
      // subclass equals, which includes the secret.
      if (!(obj instanceof ValidateVcdCredentials))
         return false;
      ValidateVcdCredentials that = (ValidateVcdCredentials)obj;
      return Objects.equals(this.apiUrl, that.apiUrl) &&
             Objects.equals(this.thumbprint, that.thumbprint) &&
             Objects.equals(this.credentials, that.credentials);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.apiUrl, this.thumbprint, this.credentials);
   }
}
