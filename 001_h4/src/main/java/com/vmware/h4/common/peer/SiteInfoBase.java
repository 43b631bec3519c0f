/*
 * Abstract holder of the four fields every site payload shares: name, description, API URL and
 * certificate thumbprint. Subclasses pass these through the constructor and either reuse or extend
 * its equals and hashCode. Because of its class check, two objects are equal only when they are
 * the same concrete subclass.
 */
package com.vmware.h4.common.peer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel
(
description = "Represents information related a site."
)
public abstract class SiteInfoBase {
   @ApiModelProperty
   (
         value = "The name of the site.",
         example = "site1"
   )
   public final String site;

   @ApiModelProperty
   (
         value = "Description of the site.",
         example = "some description"
   )
   public final String description;

   @ApiModelProperty
   (
         value = "The URL API endpoint for the service.",
         example = "https://address:8048"
   )
   public final String apiUrl;

   @ApiModelProperty
   (
         value = "The thumprint of the certificate for the service.",
         example = "SHA-256:DB:CA:47:F1:50:66:7C:8C:B1:03:85:94:3D:F7"
           +":F5:12:DE:6A:9F:7E:83:4A:0B:84:03:09:19:C6:E0:0E:0C:5B"
   )
   public final String apiThumbprint;

   // Not a Jackson creator itself; subclasses annotate their own constructors and forward these
   // four values here.
   public SiteInfoBase(String site, String description, String apiUrl, String apiThumbprint) {
      this.site = site;
      this.description = description;
      this.apiUrl = apiUrl;
      this.apiThumbprint = apiThumbprint;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Using getClass rather than instanceof keeps equality symmetric across subclasses: a
      // NewSiteRequest and a PeerSiteInfo with identical base fields are never equal.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SiteInfoBase that = (SiteInfoBase) o;
      return Objects.equals(site, that.site) &&
            Objects.equals(description, that.description) &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(apiThumbprint, that.apiThumbprint);
   }

   @Override
   public int hashCode() {
      // Subclasses such as PeerSiteInfo feed this value into their own hash, so changing the field
      // list here also shifts their hashes.
      return Objects.hash(site, description, apiUrl, apiThumbprint);
   }

   @Override
   public String toString() {
      return "SiteInfoBase{" +
            "site='" + site + '\'' +
            ", description='" + description + '\'' +
            ", apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            '}';
   }
}
