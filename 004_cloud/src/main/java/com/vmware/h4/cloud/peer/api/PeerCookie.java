/*
 * Immutable cookie holding an access token, a credentials state and a context string. withState
 * gives a copy with a new state. Equality ignores context, and toString masks both the token and
 * the context.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class PeerCookie {

   @Since(value = "4", required = true)
   public final String accessToken;

   public final CredentialsState state;

   @Since("4.1")
   public final String context;

   /**
    * Leaves state null rather than UNKNOWN, because fromString only runs when a state value is
    * actually read.
    */
   public PeerCookie(String accessToken, String context) {
      this(accessToken, null, context);
   }

   @JsonCreator
   public PeerCookie(
         @JsonProperty("accessToken") String accessToken,
         @JsonProperty("state") CredentialsState state,
         @JsonProperty("context") String context
   ) {
      this.accessToken = accessToken;
      this.state = state;
      this.context = context;

   }

   /**
    * Builds a new instance with the same token and context; the receiver is unchanged.
    */
   public PeerCookie withState(CredentialsState state) {
      return new PeerCookie(
            accessToken,
            state,
            context
      );
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      PeerCookie that = (PeerCookie) o;
      // context is left out of equality and hashing, so cookies that differ only in context
      // compare equal.
      return Objects.equals(accessToken, that.accessToken) && state == that.state;
   }

   @Override
   public int hashCode() {
      return Objects.hash(accessToken, state);
   }

   @Override
   public String toString() {
      return "PeerCookie {" +
            "accessToken=" + SessionObfuscator.obfuscate(accessToken) +
            ", state=" + state +
            ", context=" + SessionObfuscator.obfuscate(context) + '}';
   }



}
