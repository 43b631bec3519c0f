/*
 * Immutable request body holding a single configure flag, read from JSON through the Jackson
 * constructor. Equality, hashing and the string form all derive from that one flag.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class ConfigureColdMigrationsRequest {

   public final boolean configure;

   /**
    * With Jackson's default settings, a request that omits configure gives this primitive
    * parameter false rather than null.
    */
   @JsonCreator
   public ConfigureColdMigrationsRequest(@JsonProperty("configure") boolean configure) {
      this.configure = configure;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      if (!(o instanceof ConfigureColdMigrationsRequest)) {
         return false;
      }
      ConfigureColdMigrationsRequest that = (ConfigureColdMigrationsRequest) o;

      return configure == that.configure;
   }

   @Override
   public int hashCode() {
      return Objects.hash(configure);
   }

   @Override
   public String toString() {
      return "ConfigureColdMigrationsRequest{" + "configure=" + configure + '}';
   }
}
