/*
 * Holds a license key, its parsed attributes and its expiration time, with equality over all three
 * fields and conversion to the basic and extended API license views.
 */
package com.vmware.h4.common.config;

import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.licensecheck.LicenseAttributes;

import java.util.Objects;

public class License {

   public final String key;
   public final LicenseAttributes licenseAttributes;
   public final long expirationDate;

   public License(String licenseKey, LicenseAttributes licenseAttributes, long expirationDate) {
      this.key = licenseKey;
      this.licenseAttributes = licenseAttributes;
      this.expirationDate = expirationDate;
   }

   public boolean isValid() {
      // Valid only when both the key and the attributes are present and the attributes do not
      // report expiry; expirationDate itself is not checked here.
      return key != null && licenseAttributes != null && !licenseAttributes.isExpired();
   }

   @Override
   public int hashCode() {
      return Objects.hash(key, licenseAttributes, expirationDate);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      final License that = (License) obj;
      // expirationDate is a primitive long, so it is autoboxed here and compared by value.
      return Objects.equals(this.key, that.key) &&
            Objects.equals(this.licenseAttributes, that.licenseAttributes) &&
            Objects.equals(this.expirationDate, that.expirationDate);
   }

   @Override
   public String toString() {
      return "License {" +
            "key=" + key +
            ", licenseAttributes=" + licenseAttributes +
            "expirationDate=" + expirationDate +
            '}';
   }

   public LicenseInfo toLicenseInfo() {
      return new LicenseInfo(key, isValid(), expirationDate);
   }

   public ExtendedLicenseInfo toExtendedLicenseInfo() {
      // Stays null, so no VM limit is reported, unless attributes exist and the edition equals
      // srm.enterprise.vm, ignoring case; in that case the attribute count is used.
      Integer maxProtectedVms = null;

      if (licenseAttributes != null) {
         if ("srm.enterprise.vm".equalsIgnoreCase(licenseAttributes.getLicenseEdition())) {
            maxProtectedVms = licenseAttributes.getCount();
         }
      }

      return new ExtendedLicenseInfo(key, isValid(), expirationDate, maxProtectedVms);
   }
}
