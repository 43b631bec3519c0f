/*
 * An immutable request body carrying the tunnel's API URL, its certificate thumbprint and root
 * password, plus an optional lookup service URL and thumbprint, all bound from JSON through the
 * annotated constructor. Equality and hashing cover all five values, while the string form masks
 * the password.
 */
package com.vmware.h4.cloud.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4")
public class ConfigureTunnelLsRequest {
   /**
    * The NotNull constraints are checked only when a Bean Validation validator runs on the object;
    * the constructor itself accepts nulls.
    */
   @NotNull public final String apiUrl;
   @NotNull public final String apiThumbprint;
   @NotNull public final String rootPassword;
   /**
    * The lookup service fields carry no constraint, so either may be null.
    */
   public final String lsUrl;
   public final String lsThumbprint;

   @JsonCreator
   public ConfigureTunnelLsRequest(
      @JsonProperty("apiUrl") String apiUrl,
      @JsonProperty("apiThumbprint") String apiThumbprint,
      @JsonProperty("rootPassword") String rootPassword,
      @JsonProperty("lsUrl") String lsUrl,
      @JsonProperty("lsThumbprint") String lsThumbprint) {
      this.apiUrl = apiUrl;
      this.apiThumbprint = apiThumbprint;
      this.rootPassword = rootPassword;
      this.lsUrl = lsUrl;
      this.lsThumbprint = lsThumbprint;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ConfigureTunnelLsRequest that = (ConfigureTunnelLsRequest) o;
      // rootPassword takes part in the comparison, so two requests that differ only in password
      // are unequal.
      return Objects.equals(apiUrl, that.apiUrl)
         && Objects.equals(apiThumbprint, that.apiThumbprint)
         && Objects.equals(rootPassword, that.rootPassword)
         && Objects.equals(lsUrl, that.lsUrl)
         && Objects.equals(lsThumbprint, that.lsThumbprint);
   }

   @Override
   public int hashCode() {
      return Objects.hash(apiUrl, apiThumbprint, rootPassword, lsUrl, lsThumbprint);
   }

   @Override
   public String toString() {
      // Prints a fixed placeholder in place of rootPassword so that logging the request does not
      // reveal it. URLs and thumbprints are printed as-is, and a null shows as 'null' inside the
      // quotes.
      return "ConfigureTunnelLsRequest{"
         + "apiUrl='" + apiUrl + '\''
         + ", apiThumbprint='" + apiThumbprint + '\''
         + ", rootPassword='(censored)'"
         + ", lsUrl='" + lsUrl + '\''
         + ", lsThumbprint='" + lsThumbprint + '\''
         + '}';
   }
}
