/*
 * Immutable JSON model wrapping the single srcGuestCustSuppressed flag. Equality, hashing and the
 * string form each depend on that flag alone.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.6")
public class GuestCustomizationInfo {

   public final boolean srcGuestCustSuppressed;

   /**
    * With Jackson's default settings, an absent property gives this primitive parameter false.
    */
   @JsonCreator
   public GuestCustomizationInfo(
      @JsonProperty("srcGuestCustSuppressed")boolean srcGuestCustSuppressed) {
      this.srcGuestCustSuppressed = srcGuestCustSuppressed;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Because this compares classes with getClass, a subclass instance never equals an instance
      // of this class, even when the flag matches.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      GuestCustomizationInfo that = (GuestCustomizationInfo) o;
      return srcGuestCustSuppressed == that.srcGuestCustSuppressed;
   }

   @Override
   public int hashCode() {
      return Objects.hash(srcGuestCustSuppressed);
   }

   @Override
   public String toString() {
      return "GuestCustomizationInfo{"
            + "srcGuestCustSuppressed=" + srcGuestCustSuppressed
            + '}';
   }
}
