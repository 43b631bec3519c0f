/*
 * Holds a challenge, a plugin address and a session id as one immutable value that Jackson builds
 * from JSON by property name. Equality and hashing both use all three fields, so two instances
 * with the same strings, nulls included, match and collide as map keys.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.3")
public class CloudChallengeInfo {
   public final String challenge;

   public final String pluginAddress;

   public final String c4SessionId;

   /**
    * Each parameter is bound to the JSON property of the same name, and any property missing from
    * the input arrives here as null.
    */
   public CloudChallengeInfo(@JsonProperty("challenge") final String challenge,
                             @JsonProperty("pluginAddress") final String pluginAddress,
                             @JsonProperty("c4SessionId") final String c4SessionId) {
      this.challenge = challenge;
      this.pluginAddress = pluginAddress;
      this.c4SessionId = c4SessionId;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }

      // The instanceof test also rejects null, and it accepts subclasses as equal candidates.
      if (!(o instanceof CloudChallengeInfo)) {
         return false;
      }

      final CloudChallengeInfo that = (CloudChallengeInfo) o;
      // Objects.equals treats two null fields as equal, so two instances built with all nulls
      // compare equal.
      return Objects.equals(this.challenge, that.challenge) &&
             Objects.equals(this.pluginAddress, that.pluginAddress) &&
             Objects.equals(this.c4SessionId, that.c4SessionId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.challenge, this.pluginAddress, this.c4SessionId);
   }
}
