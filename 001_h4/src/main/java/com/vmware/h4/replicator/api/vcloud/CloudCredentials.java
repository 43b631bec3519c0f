/*
 * Jackson reads the type property and builds either a user/password request or an API-token
 * request from the matching properties. Callers test the kind with the is methods before casting
 * with the as methods. Both subclasses are immutable, compare by value, and keep the secret out of
 * toString.
 */
package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Cloud credentials, serialized with a "type" property that selects the concrete kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
      // These names are the exact type values expected in JSON, so renaming one breaks parsing of
      // JSON that uses the old name.
      @JsonSubTypes.Type(value = CloudCredentials.VcdCredentialsRequest.class, name = "vcdCredentials"),
      @JsonSubTypes.Type(value = CloudCredentials.VcdApiTokenRequest.class, name = "vcdApiToken")
})
public abstract class CloudCredentials {

   // @JsonIgnore keeps these predicates from being written as boolean properties in the serialized
   // JSON.
   @JsonIgnore
   public boolean isVcdCredentials() {
      return this instanceof VcdCredentialsRequest;
   }

   // This is an unchecked cast, so on a token request it throws ClassCastException; check
   // isVcdCredentials first.
   public VcdCredentialsRequest asVcdCredentials() {
      return (VcdCredentialsRequest)this;
   }

   @JsonIgnore
   public boolean isApiTokenRequest() {
      return this instanceof VcdApiTokenRequest;
   }

   // Same precondition as asVcdCredentials: call isApiTokenRequest first or the cast throws.
   public VcdApiTokenRequest asApiTokenRequest() {
      return (VcdApiTokenRequest)this;
   }

   @Since("4.7")
   public static class VcdCredentialsRequest extends CloudCredentials {

      public final String orgUser;
      public final String orgPassword;

      @JsonCreator
      public VcdCredentialsRequest(@JsonProperty("orgUser") String orgUser,
                                   @JsonProperty("orgPassword") String orgPassword) {

         this.orgUser = orgUser;
         this.orgPassword = orgPassword;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (!(obj instanceof VcdCredentialsRequest))
            return false;
         VcdCredentialsRequest that = (VcdCredentialsRequest)obj;
         return Objects.equals(orgUser, that.orgUser) &&
                Objects.equals(orgPassword, that.orgPassword);
      }

      @Override
      public int hashCode() {
         return Objects.hash(orgUser, orgPassword);
      }

      @Override
      public String toString() {
         // The password never appears in the output; only the user name is printed.
         return "VcdCredentialsRequest{" +
                "orgUser='" + orgUser + '\'' +
                ", orgPassword=" + "(censored)'" +
                '}';
      }
   }

   @Since("4.7")
   public static class VcdApiTokenRequest extends CloudCredentials {
      public final String apiToken;
      public final String org;

      @JsonCreator
      public VcdApiTokenRequest(@JsonProperty("apiToken") String apiToken,
                                @JsonProperty("org") String org) {

         this.apiToken = apiToken;
         this.org = org;
      }

      /**
       * Both token and org take part in equality and in the hash, so two requests with the same
       * org but different tokens are not equal.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (!(obj instanceof VcdApiTokenRequest))
            return false;
         VcdApiTokenRequest that = (VcdApiTokenRequest)obj;
         return Objects.equals(this.apiToken, that.apiToken) &&
                Objects.equals(this.org, that.org);
      }

      @Override
      public int hashCode() {
         return Objects.hash(this.apiToken, this.org);
      }

      @Override
      public String toString() {
         // The token value is replaced by a fixed marker, and only org is printed.
         return "VcdApiTokenRequest{" +
                "apiToken=(system), org='" + org + '\'' +
                '}';
      }
   }
}
