/*
 * Immutable, JSON-bound tunnel connection settings: the API URL, certificate thumbprint and root
 * password. sanitize produces a copy with the password replaced for outward display, and toString
 * likewise never prints the stored password.
 */
package com.vmware.h4.cloud.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4")
public class TunnelConnectionSettings {
   @NotNull public final String apiUrl;
   @NotNull public final String apiThumbprint;
   @NotNull public final String rootPassword;

   @JsonCreator
   public TunnelConnectionSettings(
      @JsonProperty("apiUrl") String apiUrl,
      @JsonProperty("apiThumbprint") String apiThumbprint,
      @JsonProperty("rootPassword") String rootPassword) {
      this.apiUrl = apiUrl;
      this.apiThumbprint = apiThumbprint;
      this.rootPassword = rootPassword;
   }

   /**
    * Returns a new instance whose password is the literal (censored), leaving this one unchanged.
    * The copy is not equal to the original, because equals compares the password, and sanitizing
    * twice yields equal results.
    */
   public TunnelConnectionSettings sanitize() {
      return new TunnelConnectionSettings(apiUrl, apiThumbprint, "(censored)");
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TunnelConnectionSettings that = (TunnelConnectionSettings) o;
      return Objects.equals(apiUrl, that.apiUrl)
         && Objects.equals(apiThumbprint, that.apiThumbprint)
         && Objects.equals(rootPassword, that.rootPassword);
   }

   @Override
   public int hashCode() {
      return Objects.hash(apiUrl, apiThumbprint, rootPassword);
   }

   @Override
   public String toString() {
      // The label reads Tunnel rather than the class name, and the password is always replaced by
      // the placeholder, whether or not sanitize was called.
      return "Tunnel{"
         + "apiUrl='" + apiUrl + '\''
         + ", apiThumbprint='" + apiThumbprint + '\''
         + ", rootPassword='(censored)'"
         + '}';
   }
}
