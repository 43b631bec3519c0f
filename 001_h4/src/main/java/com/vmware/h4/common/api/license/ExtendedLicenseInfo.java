/*
 * Immutable JSON value carrying a license key, whether it is licensed, an expiration value and an
 * optional protected-VM limit. Jackson builds instances through the annotated constructor.
 * Equality, hashing and the text form all cover the same four fields, and the key is shortened
 * when printed.
 */
package com.vmware.h4.common.api.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class ExtendedLicenseInfo {
   public final String key;
   public final boolean isLicensed;
   public final long expirationDate;

   /**
    * Boxed so that a payload without maxProtectedVms yields null rather than 0.
    */
   @Since("4.7")
   public final Integer maxProtectedVms;

   @JsonCreator
   public ExtendedLicenseInfo(
         @JsonProperty("key") String key,
         @JsonProperty("isLicensed") boolean isLicensed,
         @JsonProperty("expirationDate") long expirationDate,
         @JsonProperty("maxProtectedVms") Integer maxProtectedVms) {
      this.key = key;
      this.isLicensed = isLicensed;
      this.expirationDate = expirationDate;
      this.maxProtectedVms = maxProtectedVms;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      ExtendedLicenseInfo that = (ExtendedLicenseInfo) obj;
      return Objects.equals(key, that.key) &&
            Objects.equals(isLicensed, that.isLicensed) &&
            Objects.equals(expirationDate, that.expirationDate) &&
            Objects.equals(maxProtectedVms, that.maxProtectedVms);
   }

   @Override
   public int hashCode() {
      // Folds the fields with the usual 31 multiplier, starting at 0. For a null key, isLicensed
      // true and zeros elsewhere the result goes 1231, then 38161, then 1182991.
      int result = Objects.hashCode(key);
      result = 31 * result + Boolean.hashCode(isLicensed);
      result = 31 * result + Long.hashCode(expirationDate);
      result = 31 * result + Objects.hashCode(maxProtectedVms);
      return result;
   }

   @Override
   public String toString() {
      return "ExtendedLicenseInfo{" +
            "key=" + (key == null ? null : key.substring(0, 6) + "...") +
            ", isLicensed=" + isLicensed +
            ", expirationDate=" + expirationDate +
            ", maxProtectedVms=" + maxProtectedVms +
            '}';
   }
}
