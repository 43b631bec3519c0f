/*
 * Holds what is needed to reach and sign in to a manager API: URL, thumbprint, optional pairing
 * cookie, local user and password. Jackson uses the five-argument constructor, and callers with no
 * cookie use the four-argument one, which passes null. sanitized and toString keep the password
 * value out of their output, while equals and hashCode still compare and hash all five fields,
 * including the real password.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class ManagerDetails {

   public final @NotNull String apiUrl;
   public final @NotNull String apiThumbprint;
   /**
    * Include.ALWAYS makes serialization write pairingCookie even when it is null, overriding any
    * non-null inclusion rule set elsewhere.
    */
   public final @JsonInclude(JsonInclude.Include.ALWAYS) String pairingCookie;
   public final @NotNull String localUser;
   public final @NotNull String localPassword;

   @JsonCreator
   public ManagerDetails(
         @JsonProperty("apiUrl") String apiUrl,
         @JsonProperty("apiThumbprint") String apiThumbprint,
         @JsonProperty("pairingCookie") String pairingCookie,
         @JsonProperty("localUser") String localUser,
         @JsonProperty("localPassword") String localPassword) {
      this.apiUrl = apiUrl;
      this.apiThumbprint = apiThumbprint;
      this.pairingCookie = pairingCookie;
      this.localUser = localUser;
      this.localPassword = localPassword;
   }

   public ManagerDetails(
         String apiUrl,
         String apiThumbprint,
         String localUser,
         String localPassword) {
      // Delegates with a null cookie, so instances built this way serialize pairingCookie as null.
      this(apiUrl, apiThumbprint, null, localUser, localPassword);
   }

   /**
    * The copy keeps URL, thumbprint and user and replaces the password with the literal
    * <censored>. Because it goes through the four-argument constructor, it also drops the pairing
    * cookie, so the copy never equals an original that had a real password.
    */
   public ManagerDetails sanitized() {
      return new ManagerDetails(apiUrl, apiThumbprint, localUser, "<censored>");
   }

   @Override
   public String toString() {
      // Prints the pairing cookie as it is, but never the value of the password field.
      return "ManagerDetails{" +
            "apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            ", pairingCookie='" + pairingCookie + '\'' +
            ", localUser='" + localUser + '\'' +
            ", localPassword='<censored>''" +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ManagerDetails that = (ManagerDetails) o;

      // Each check is null-safe: two null fields match, while a null and a non-null field do not.
      if (apiUrl != null ? !apiUrl.equals(that.apiUrl) : that.apiUrl != null) return false;
      if (apiThumbprint != null ? !apiThumbprint.equals(that.apiThumbprint) : that.apiThumbprint != null)
         return false;
      if (pairingCookie != null ? !pairingCookie.equals(that.pairingCookie) : that.pairingCookie != null)
         return false;
      if (localUser != null ? !localUser.equals(that.localUser) : that.localUser != null) return false;
      return localPassword != null ? localPassword.equals(that.localPassword) : that.localPassword == null;
   }

   @Override
   public int hashCode() {
      // Uses the usual 31-multiplier hash over the same five fields as equals, with a null field
      // contributing 0.
      int result = apiUrl != null ? apiUrl.hashCode() : 0;
      result = 31 * result + (apiThumbprint != null ? apiThumbprint.hashCode() : 0);
      result = 31 * result + (pairingCookie != null ? pairingCookie.hashCode() : 0);
      result = 31 * result + (localUser != null ? localUser.hashCode() : 0);
      result = 31 * result + (localPassword != null ? localPassword.hashCode() : 0);
      return result;
   }
}
