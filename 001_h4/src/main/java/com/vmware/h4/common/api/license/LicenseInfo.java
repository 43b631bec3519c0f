/*
 * JSON value, documented for Swagger, that reports a license key, whether the product is licensed
 * and an expiration value. Jackson constructs it through the annotated constructor. equals and
 * hashCode compare all three fields, and toString prints only the start of the key.
 */
package com.vmware.h4.common.api.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(
      description = "Represents the license information of the service."
)
public class LicenseInfo {
   @ApiModelProperty(
         value = "The license key.",
         example = "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"
   )
   public final String key;
   @ApiModelProperty(
         value = "Whether the product is licensed.",
         example = "true"
   )
   public final boolean isLicensed;
   @ApiModelProperty(
         value = "The expiration date of the license.",
         example = "1675864569473"
   )
   public final long expirationDate;

   @JsonCreator
   public LicenseInfo(
         @JsonProperty("key") String key,
         @JsonProperty("isLicensed") boolean isLicensed,
         @JsonProperty("expirationDate") long expirationDate) {
      this.key = key;
      this.isLicensed = isLicensed;
      this.expirationDate = expirationDate;
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals, so equal instances hash alike; Objects.hash boxes
      // the primitives into a varargs array.
      return Objects.hash(key, isLicensed, expirationDate);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      // Comparing getClass rather than using instanceof keeps a subclass instance from ever
      // equaling a LicenseInfo.
      if ((obj == null) || (getClass() != obj.getClass())) {
         return false;
      }

      final LicenseInfo other = (LicenseInfo) obj;
      return Objects.equals(this.key, other.key) &&
            Objects.equals(this.isLicensed, other.isLicensed) &&
            Objects.equals(this.expirationDate, other.expirationDate);
   }

   @Override
   public String toString() {
      // A null key prints as "null"; otherwise only the first six characters followed by "..."
      // appear.
      return "LicenseInfo {" +
            "key=" + (key == null ? null : key.substring(0, 6) + "...") +
            ", isLicensed=" + isLicensed +
            ", expirationDate=" + expirationDate +
            '}';
   }
}
