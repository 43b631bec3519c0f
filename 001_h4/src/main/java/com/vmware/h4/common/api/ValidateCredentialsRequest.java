package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A lookup service endpoint (url, thumbprint) and the SSO credentials to check against it. No
 * equals or hashCode, like ValidateEndpointRequest; the password is left out of toString.
 */
public class ValidateCredentialsRequest extends ValidateEndpointRequest {

   public final String username;
   public final String password;

   @JsonCreator
   public ValidateCredentialsRequest(
         @JsonProperty("url") String url,
         @JsonProperty("thumbprint") String thumbprint,
         @JsonProperty("username") String username,
         @JsonProperty("password") String password) {
      super(url, thumbprint);
      this.username = username;
      this.password = password;
   }

   @Override
   public String toString() {
      return "ValidateCredentialsRequest{url='" + url + "', thumbprint='" + thumbprint + "', username='" + username
            + "'}";
   }
}
