/*
 * Holds a token, a plugin address and an accepted flag, all read from JSON through the annotated
 * constructor, with value equality over the three fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class C2CAuthChallenge {

   public final String token;
   public final String pluginAddress;
   public final boolean accepted;

   @JsonCreator
   public C2CAuthChallenge(@JsonProperty("token") String token,
                           @JsonProperty("pluginAddress") String pluginAddress,
                           @JsonProperty("accepted") boolean accepted) {
      this.token = token;
      this.pluginAddress = pluginAddress;
      this.accepted = accepted;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // This uses instanceof rather than getClass, so a subclass instance can compare equal to a
      // plain C2CAuthChallenge with the same values; a null argument fails this test and returns
      // false.
      if (!(o instanceof C2CAuthChallenge)) return false;

      C2CAuthChallenge that = (C2CAuthChallenge) o;

      if (accepted != that.accepted) return false;
      if (!Objects.equals(token, that.token)) return false;
      return Objects.equals(pluginAddress, that.pluginAddress);
   }

   @Override
   public int hashCode() {
      return Objects.hash(token, pluginAddress, accepted);
   }
}
