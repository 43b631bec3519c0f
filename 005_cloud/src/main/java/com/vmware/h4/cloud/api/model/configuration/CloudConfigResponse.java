/*
 * Describes the local cloud site's configuration as an immutable JSON model. The Jackson
 * constructor takes the parent's id, lsUrl and lsThumbprint, plus the site name, description,
 * VMware Cloud Director endpoint details and the combined-role flag. Equality, hashing and the
 * string form each combine the parent's part with the six fields added here, so adding or removing
 * a field means updating all three methods and the constructor together.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.api.ConfigResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents the configuration of the local cloud site, including vCloud Director specific information.
 */
@Api("${cloud.config.response.example}")
@ApiModel(description = "Contains the configuration of the VCDA appliance.")
public class CloudConfigResponse extends ConfigResponse {

   @ApiModelProperty(value = "Site name of the site this Cloud Service is running on.", example = "site1")
   public final String localSite;
   @ApiModelProperty(value = "Description of the site this Cloud Service is running on.",
           example = "site1 description")
   public final String localSiteDescription;
   @ApiModelProperty(value = "The URL API endpoint of the VMware Cloud Director.",
           example = "https://vcdaddr:443/api")
   public final String vcdUrl;
   @ApiModelProperty(value = "The thumbprint of the VMware Cloud Director API endpoint.",
           example = "SHA-256:D3:A3:4B:1F:B6:42:AB:F9:D6:FF:D5:AB:F4:14:9F:B5:F8:3B:E7:42:09:53:2D:6E:28:32:28:CE:B3:CB:DB:2A")
   public final String vcdThumbprint;
   @ApiModelProperty(value = "The VMware Cloud Director system account username.",
           example = "root@System")
   public final String vcdUsername;
   @ApiModelProperty(value = "Indicates whether the appliance was deployed in the 'combined' role.",
           example = "false")
   public final boolean isCombined;

   /**
    * Jackson matches each JSON property to the parameter of the same name. An absent string
    * property yields null, and with Jackson's default settings an absent isCombined yields false.
    */
   @JsonCreator
   public CloudConfigResponse(@JsonProperty("id") UUID id,
                              @JsonProperty("lsUrl") String lsUrl,
                              @JsonProperty("lsThumbprint") String lsThumbprint,
                              @JsonProperty("localSite") String localSite,
                              @JsonProperty("localSiteDescription") String localSiteDescription,
                              @JsonProperty("vcdUrl") String vcdUrl,
                              @JsonProperty("vcdThumbprint") String vcdThumbprint,
                              @JsonProperty("vcdUsername") String vcdUsername,
                              @JsonProperty("isCombined") boolean isCombined) {
      // The parent constructor must run first, so the inherited id, lsUrl and lsThumbprint are set
      // before the local fields.
      super(id, lsUrl, lsThumbprint);
      this.localSite = localSite;
      this.localSiteDescription = localSiteDescription;
      this.vcdUrl = vcdUrl;
      this.vcdThumbprint = vcdThumbprint;
      this.vcdUsername = vcdUsername;
      this.isCombined = isCombined;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Matching the exact class rather than using instanceof keeps equals symmetric: a plain
      // ConfigResponse or another subclass never equals this type.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The parent's equals compares the inherited fields; only the six fields declared here are
      // checked below.
      if (!super.equals(o)) {
         return false;
      }
      CloudConfigResponse that = (CloudConfigResponse) o;
      // Objects.equals treats two nulls as equal, so a description left unset on both sides still
      // matches.
      return isCombined == that.isCombined
              && Objects.equals(localSite, that.localSite)
              && Objects.equals(localSiteDescription, that.localSiteDescription)
              && Objects.equals(vcdUrl, that.vcdUrl)
              && Objects.equals(vcdThumbprint, that.vcdThumbprint)
              && Objects.equals(vcdUsername, that.vcdUsername);
   }

   @Override
   public int hashCode() {
      // Combines the parent's hash with the same six fields that equals compares, so equal objects
      // hash alike as long as the parent's equals and hashCode agree.
      return Objects.hash(super.hashCode(), localSite, localSiteDescription, vcdUrl, vcdThumbprint, vcdUsername, isCombined);
   }

   @Override
   public String toString() {
      // Prints this class's fields first and the inherited id, lsUrl and lsThumbprint last; a null
      // string shows as null inside the quotes.
      return "CloudConfigResponse{"
              + "localSite='" + localSite + '\''
              + ", localSiteDescription='" + localSiteDescription + '\''
              + ", vcdUrl='" + vcdUrl + '\''
              + ", vcdThumbprint='" + vcdThumbprint + '\''
              + ", vcdUsername='" + vcdUsername + '\''
              + ", isCombined=" + isCombined
              + ", id=" + id
              + ", lsUrl='" + lsUrl + '\''
              + ", lsThumbprint='" + lsThumbprint + '\''
              + '}';
   }
}
