/*
 * Immutable JSON model carrying two independent cold-migration flags: whether migrations are
 * enabled and whether they are configured. Equality and hashing depend on both flags.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class ColdMigrationsConfig {

   public final boolean enabled;

   public final boolean configured;

   /**
    * Used to parse JSON messages.
    *
    * @param enabled if cold migrations are enabled
    * @param configured if cold migrations are configured
    */
   @JsonCreator
   public ColdMigrationsConfig(@JsonProperty("enabled") boolean enabled,
                               @JsonProperty("configured") boolean configured) {
      this.enabled = enabled;
      this.configured = configured;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // instanceof also returns false for null, so no separate null check is needed. Unlike the
      // getClass checks in neighbouring models, it lets subclasses compare equal.
      if(!(o instanceof ColdMigrationsConfig)) {
         return false;
      }

      ColdMigrationsConfig that = (ColdMigrationsConfig) o;

      return enabled == that.enabled
            && configured == that.configured;
   }

   @Override
   public int hashCode() {
      // Hashes the same two flags that equals compares.
      return Objects.hash(enabled, configured);
   }

   @Override
   public String toString() {
      return "ColdMigrationsConfig{enabled=" + enabled + ", configured=" + configured + '}';
   }
}
