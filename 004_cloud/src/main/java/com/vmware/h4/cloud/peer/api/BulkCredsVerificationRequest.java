/*
 * A request body carrying the set of peer cookies to verify, read from the "cookies" JSON
 * property. Equality, the hash code and the string form all follow that set alone.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

/**
 * The vCD session cookies a peer asks this site to verify in one task.
 */
public class BulkCredsVerificationRequest {

   /**
    * Because this is a Set, cookies that PeerCookie's equals treats as equal are kept only once.
    */
   public final Set<PeerCookie> cookies;

   @JsonCreator
   public BulkCredsVerificationRequest(@JsonProperty("cookies") Set<PeerCookie> cookies) {
      this.cookies = cookies;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      return Objects.equals(cookies, ((BulkCredsVerificationRequest) o).cookies);
   }

   @Override
   public int hashCode() {
      return Objects.hash(cookies);
   }

   @Override
   public String toString() {
      return "BulkCredsVerificationRequest{cookies=" + cookies + '}';
   }
}
