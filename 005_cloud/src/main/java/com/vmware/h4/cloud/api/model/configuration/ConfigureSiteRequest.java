/*
 * Request body for configuring the current site: a required site name and an optional description,
 * bound from JSON by the Jackson constructor. equals and hashCode are written out by hand over the
 * same two fields, and a null field matches only null.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@Api("${configure.site.request.example}")
@ApiModel(description = "Contains the information necessary when configuring the current site.")
public class ConfigureSiteRequest {

    /**
     * The constraint is checked only when bean validation runs on the object; the constructor
     * itself accepts null.
     */
    @NotNull
    @ApiModelProperty(value = "Site name of the site this Cloud Service is running on.", example = "site1")
    public final String localSite;

    @ApiModelProperty(value = "Description of the site this Cloud Service is running on.",
            example = "site1 description")
    public final String localSiteDescription;

    @JsonCreator
    public ConfigureSiteRequest(@JsonProperty("localSite") String localSite,
                                @JsonProperty("localSiteDescription") String localSiteDescription) {
        this.localSite = localSite;
        this.localSiteDescription = localSiteDescription;
    }

    @Override
    public int hashCode() {
        // Uses the standard multiply-by-31 fold, with null hashing to 0. For example, localSite
        // "a" (hash 97) with a null description gives 31*1+97 = 128, then 31*128+0 = 3968.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((localSite == null) ? 0 : localSite.hashCode());
        result = prime * result + ((localSiteDescription == null) ? 0 : localSiteDescription.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match keeps equals symmetric with any subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConfigureSiteRequest other = (ConfigureSiteRequest) obj;
        // A null field on this side matches only a null field on the other; otherwise
        // String.equals compares the values.
        if (localSite == null) {
            if (other.localSite != null) {
                return false;
            }
        } else if (!localSite.equals(other.localSite)) {
            return false;
        }
        if (localSiteDescription == null) {
            if (other.localSiteDescription != null) {
                return false;
            }
        } else if (!localSiteDescription.equals(other.localSiteDescription)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ConfigureSiteRequest [localSite=" + localSite + ", localSiteDescription=" + localSiteDescription
                + "]";
    }
}
