/*
 * Immutable user, org and access token triple built from JSON. It compares by all three fields,
 * and its text form masks only the token.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class SessionInfo {
   public final String user;
   public final String org;
   @Since(value = "4")
   public final String accessToken;

   @JsonCreator
   public SessionInfo(
         @JsonProperty("user") String user,
         @JsonProperty("org") String org,
         @JsonProperty("accessToken") String accessToken
   ) {
      this.user = user;
      this.org = org;
      this.accessToken = accessToken;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // The exact class check means a subclass instance never equals a SessionInfo.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SessionInfo that = (SessionInfo) o;
      // Objects.equals is null-safe, so two sessions whose fields are all null compare equal.
      return Objects.equals(user, that.user) && Objects.equals(org, that.org) && Objects
            .equals(accessToken, that.accessToken);
   }

   @Override
   public int hashCode() {
      return Objects.hash(user, org, accessToken);
   }

   @Override
   public String toString() {
      return "SessionInfo {user=" + user + ", org=" + org + ", accessToken=" + SessionObfuscator.obfuscate(accessToken) + '}';
   }
}
