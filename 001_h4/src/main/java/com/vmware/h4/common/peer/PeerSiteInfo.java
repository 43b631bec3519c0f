/*
 * Read model of a site as reported to API clients. The four common site fields live in
 * SiteInfoBase, and this class adds locality, connectivity state, public URL and version strings.
 * Jackson builds it from nine named properties, passing the shared group up through super before
 * setting its own. Equality and hashing chain to the base class, so the fields of both layers take
 * part.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel
(
description = "Represents information for a peer site."
)
public class PeerSiteInfo extends SiteInfoBase {

   @ApiModelProperty
   (
   value = "Indicates whether the site is local.",
   example = "true"
   )
   public final boolean isLocal;

   @ApiModelProperty
   (
   value = "The state of the site.",
   example = "site1"
   )
   public final PeerState state;

   @ApiModelProperty
   (
   value = "The public URL of the site.",
   example = "https://vcdainstance.com:8048"
   )
   public final String apiPublicUrl;

   @ApiModelProperty
   (
   value = "The API version.",
   example = "4.6"
   )
   @Since("3.5")
   public final String apiVersion;

   @ApiModelProperty
   (
   value = "The build number.",
   example = "4.5.0.5226630-ab9eb01ccb"
   )
   @Since("4.4")
   public final String buildVersion;

   @JsonCreator
   public PeerSiteInfo(@JsonProperty("site") String site,
                       @JsonProperty("description") String description,
                       @JsonProperty("apiUrl")String apiUrl,
                       @JsonProperty("apiPublicUrl") String apiPublicUrl,
                       @JsonProperty("apiThumbprint") String apiThumbprint,
                       @JsonProperty("isLocal") boolean isLocal,
                       @JsonProperty("state") PeerState state,
                       @JsonProperty("apiVersion") String apiVersion,
                       @JsonProperty("buildVersion") String buildVersion) {
      // Java requires the base constructor to run first; it stores site, description, apiUrl and
      // apiThumbprint, which the base equals and hashCode then read.
      super(site, description, apiUrl, apiThumbprint);
      this.apiPublicUrl = apiPublicUrl;
      this.isLocal = isLocal;
      this.state = state;
      this.apiVersion = apiVersion;
      this.buildVersion = buildVersion;
   }

   @Override
   public String toString() {
      return "PeerSiteInfo{" +
            "isLocal=" + isLocal +
            ", state=" + state +
            ", apiPublicUrl='" + apiPublicUrl + '\'' +
            ", apiVersion='" + apiVersion + '\'' +
            ", buildVersion='" + buildVersion + '\'' +
            ", site='" + site + '\'' +
            ", description='" + description + '\'' +
            ", apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // Delegates the four shared fields to SiteInfoBase before comparing the ones declared here;
      // the getClass check above already guarantees the cast below succeeds.
      if (!super.equals(o)) {
         return false;
      }
      PeerSiteInfo that = (PeerSiteInfo) o;
      return isLocal == that.isLocal &&
            Objects.equals(state, that.state) &&
            Objects.equals(apiPublicUrl, that.apiPublicUrl) &&
            Objects.equals(apiVersion, that.apiVersion) &&
            Objects.equals(buildVersion, that.buildVersion);
   }

   @Override
   public int hashCode() {
      // Folds the base hash in as the first element: Objects.hash starts from 31 * 1 + baseHash,
      // so any change to a base field changes this hash too.
      return Objects.hash(super.hashCode(), isLocal, state, apiPublicUrl, apiVersion, buildVersion);
   }
}
