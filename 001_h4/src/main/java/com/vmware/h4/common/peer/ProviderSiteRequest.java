/*
 * Update request for a provider site that adds SSO credentials to the URL, thumbprint and
 * description inherited from UpdateSiteRequest. Jackson builds it from four named properties and
 * passes the first three up to the parent constructor in its parameter order.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.SsoCredentials;

import java.util.Objects;

/**
 * Holds relevant data for any request for modifying a provider type site.
 */
@Since("4.5")
public class ProviderSiteRequest extends UpdateSiteRequest {
   public final SsoCredentials ssoCredentials;


   @JsonCreator
   public ProviderSiteRequest(@JsonProperty("apiUrl") String apiUrl,
                              @JsonProperty("apiThumbprint") String apiThumbprint,
                              @JsonProperty("description") String description,
                              @JsonProperty("ssoCredentials") SsoCredentials ssoCredentials) {
      super(apiUrl, apiThumbprint, description);
      this.ssoCredentials = ssoCredentials;
   }

   @Override
   public String toString() {
      // The credentials object is rendered through its own toString, so whatever that prints ends
      // up in this text as well.
      return "ProviderSiteRequest{" +
            "ssoCredentials=" + ssoCredentials +
            ", apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            ", description='" + description + '\'' +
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
      // Lets the parent compare URL, thumbprint and description first, then compares the
      // credentials with the null-safe Objects.equals.
      if (!super.equals(o)) {
         return false;
      }
      ProviderSiteRequest that = (ProviderSiteRequest) o;
      return Objects.equals(ssoCredentials, that.ssoCredentials);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), ssoCredentials);
   }
}
