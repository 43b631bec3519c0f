/*
 * Request body for changing an existing peer: new API URL, certificate thumbprint and optional
 * description, built by Jackson from the named properties. ProviderSiteRequest extends it and
 * relies on its equals, hashCode and field layout, so changes here reach both classes. Unlike
 * SiteInfoBase, it carries no site name.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Represents a request for updating an existing peer site.
 *
 */
@Api
(
"${site.request.example}"
      )
@ApiModel
(
description = "Request payload for updating existing peers."
)
public class UpdateSiteRequest  {
   @ApiModelProperty
   (
         value = "The URL of the peer site API endpoint.",
         example = "https://10.71.248.18:8048/"
   )
   public final String apiUrl;

   @ApiModelProperty
   (
         value = "The fingerprint of the peer site's SSL certificate.",
         example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:"
               + "5E:8F:84:A7:B9:CC:8C:85"
   )
   public final String apiThumbprint;

   @ApiModelProperty
   (
         value = "Optional description of the peer site.",
         example = "Some description."
   )
   public final String description;

   @JsonCreator
   public UpdateSiteRequest(@JsonProperty("apiUrl") String apiUrl,
                            @JsonProperty("apiThumbprint") String apiThumbprint,
                            @JsonProperty("description") String description) {
      // The assignment order differs from the parameter order but has no effect; each final field
      // is set exactly once before the constructor returns.
      this.description = description;
      this.apiUrl = apiUrl;
      this.apiThumbprint = apiThumbprint;
   }

   @Override
   public String toString() {
      return "UpdateSiteRequest{" +
            "apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            ", description='" + description + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // This getClass check lets ProviderSiteRequest call super.equals safely, since both objects
      // are then known to share the same concrete class.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      UpdateSiteRequest that = (UpdateSiteRequest) o;

      // Checks the fields one at a time and returns false on the first mismatch; null matches only
      // null.
      if (!Objects.equals(this.apiUrl, that.apiUrl)) {
         return false;
      }
      if (!Objects.equals(this.apiThumbprint, that.apiThumbprint)) {
         return false;
      }
      return Objects.equals(this.description, that.description);

   }

   @Override
   public int hashCode() {
      return Objects.hash(apiUrl, apiThumbprint, description);
   }

}
