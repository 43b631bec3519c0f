/*
 * Holds the URL, certificate and root password that Jackson reads from a JSON body into final
 * fields, for registering a tunnel service.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RegisterTunnelServiceRequest {

   public final String url;
   public final String certificate;
   public final String rootPassword;

   @JsonCreator
   public RegisterTunnelServiceRequest(
         @JsonProperty("url") String url,
         @JsonProperty("certificate") String certificate,
         @JsonProperty("rootPassword") String rootPassword) {
      this.url = url;
      this.certificate = certificate;
      this.rootPassword = rootPassword;
   }

   @Override
   public String toString() {
      // The root password is replaced by a fixed marker, so logging this request shows the URL and
      // certificate but never the password.
      return "RegisterTunnelServiceRequest{url='" + url + "', certificate='" + certificate + "', rootPassword='(censored)'}";
   }
}
