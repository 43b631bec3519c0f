/*
 * Immutable holder for a challenge string, a plugin address and a c4SessionId. Jackson builds it
 * through the constructor whose parameters are all property-annotated. The class carries the
 * version tag 4.3.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.3")
public class V2CAuthChallenge {

   public final String challenge;
   public final String pluginAddress;
   public final String c4SessionId;

   public V2CAuthChallenge(@JsonProperty("challenge") String challenge,
         @JsonProperty("pluginAddress") String pluginAddress,
         @JsonProperty("c4SessionId") String c4SessionId) {
      this.challenge = challenge;
      this.pluginAddress = pluginAddress;
      this.c4SessionId = c4SessionId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Uses instanceof instead of a class comparison, so an instance of a subclass can equal one
      // of this class. A null argument fails instanceof and returns false.
      if (!(o instanceof V2CAuthChallenge)) {
         return false;
      }
      V2CAuthChallenge that = (V2CAuthChallenge) o;
      return Objects.equals(challenge, that.challenge)
            && Objects.equals(pluginAddress, that.pluginAddress)
            && Objects.equals(c4SessionId, that.c4SessionId);
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals, keeping equal objects' hashes equal.
      return Objects.hash(challenge, pluginAddress, c4SessionId);
   }
}
