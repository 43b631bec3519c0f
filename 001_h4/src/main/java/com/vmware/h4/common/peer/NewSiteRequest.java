/*
 * Request body for pairing with a peer site. Jackson builds it from four JSON properties and hands
 * them all to SiteInfoBase, which holds the fields and defines equality and hashing. It adds no
 * state, so equals and hashCode simply defer to the base, whose class check keeps it from ever
 * equaling another SiteInfoBase subtype.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

/**
 * Represents a request for pairing to a peer site.
 *
 */
@Api
(
"${new.site.request.example}"
      )
@ApiModel
(
description = "Represents a request payload for pairing to a peer Cloud site."
)
public class NewSiteRequest extends SiteInfoBase {

   @JsonCreator
   public NewSiteRequest(@JsonProperty("site") String site,
                         @JsonProperty("description") String description,
                         @JsonProperty("apiUrl") String apiUrl,
                         @JsonProperty("apiThumbprint") String apiThumbprint) {
      super(site, description, apiUrl, apiThumbprint);
   }

   @Override
   public boolean equals(Object o) {
      return super.equals(o);
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }

   @Override
   public String toString() {
      // Lists the four base fields, then appends the base class's own text, so each value appears
      // twice in the output.
      return "NewSiteRequest{"
            + ", site='" + site + '\''
            + ", description='" + description + '\''
            + ", apiUrl='" + apiUrl + '\''
            + ", apiThumbprint='" + apiThumbprint + '\''
            + "} " + super.toString();
   }

}
