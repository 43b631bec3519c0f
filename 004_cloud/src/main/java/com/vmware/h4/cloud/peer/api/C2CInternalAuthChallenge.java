/*
 * Immutable value read from JSON that carries a challenge token together with a plugin address,
 * org, JWT and user. Equality and hashing cover all five fields.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class C2CInternalAuthChallenge {

   public final String token;
   public final String pluginAddress;
   public final String org;
   public final String jwt;
   public final String user;

   /**
    * The constructor reads the JSON key "challenge" into the field named token, so the key and the
    * field name differ.
    */
   @JsonCreator
   public C2CInternalAuthChallenge(
         @JsonProperty("challenge") String token,
         @JsonProperty("pluginAddress") String pluginAddress,
         @JsonProperty("org") String org,
         @JsonProperty("jwt") String jwt,
         @JsonProperty("user") String user) {
      this.token = token;
      this.pluginAddress = pluginAddress;
      this.jwt = jwt;
      this.org = org;
      this.user = user;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Uses instanceof rather than a class match, so an instance of a subclass can compare equal
      // to this type.
      if (! (o instanceof C2CInternalAuthChallenge)) {
         return false;
      }
      C2CInternalAuthChallenge that = (C2CInternalAuthChallenge) o;
      return Objects.equals(token, that.token) &&
             Objects.equals(pluginAddress, that.pluginAddress) &&
             Objects.equals(jwt, that.jwt) &&
             Objects.equals(org, that.org) &&
             Objects.equals(user, that.user);
   }

   @Override
   public int hashCode() {
      // Hashes the same five fields that equals compares.
      return Objects.hash(token, pluginAddress, jwt, org, user);
   }
}
