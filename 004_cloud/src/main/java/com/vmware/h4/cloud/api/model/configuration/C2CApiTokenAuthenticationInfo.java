/*
 * A single final flag read from the "allowed" JSON property through the annotated constructor.
 * Equality, the hash code and the string form all rest on that one boolean.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Whether cloud-to-cloud authentication by API token is allowed.
 */
@Since("4.7")
public class C2CApiTokenAuthenticationInfo {

   public final boolean allowed;

   @JsonCreator
   public C2CApiTokenAuthenticationInfo(@JsonProperty("allowed") boolean allowed) {
      this.allowed = allowed;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The getClass check above guarantees that the cast succeeds, and the primitive flags
      // compare directly with ==.
      return allowed == ((C2CApiTokenAuthenticationInfo) o).allowed;
   }

   @Override
   public int hashCode() {
      return Objects.hash(allowed);
   }

   @Override
   public String toString() {
      return "C2CApiTokenAuthenticationInfo{allowed=" + allowed + '}';
   }
}
