/*
 * Immutable Jackson response reporting the lookup service URL and certificate thumbprint now
 * configured; unlike the request, it uses the property names lsUrl and lsThumbprint. equals and
 * hashCode are written by hand over both fields and handle null.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@Api("${configure.ls.response.example}")
@ApiModel(description = "Contains the information representing the configured LookupService.")
public class ConfigureLsResponse {
    @ApiModelProperty(value = "The URL of the LookupService this service should use.",
                      example = "https://vc1/lookupservice/sdk")
    public final String lsUrl;

    @ApiModelProperty(value = "The fingerprint of the vCenter Server Lookup Service SSL certificate.",
                      example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7:B9:CC:8C:85")
    public final String lsThumbprint;

    @JsonCreator
    public ConfigureLsResponse(@JsonProperty("lsUrl") String lsUrl, @JsonProperty("lsThumbprint") String lsThumbprint) {
        this.lsUrl = lsUrl;
        this.lsThumbprint = lsThumbprint;
    }

    @Override
    public int hashCode() {
        // The hash combines lsThumbprint first, then lsUrl, each contributing 0 when null; with
        // both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lsThumbprint == null) ? 0 : lsThumbprint.hashCode());
        result = prime * result + ((lsUrl == null) ? 0 : lsUrl.hashCode());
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
        // Exact class check, so no subclass instance ever equals this type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConfigureLsResponse other = (ConfigureLsResponse) obj;
        // Null matches only null; otherwise String.equals decides, and the first differing field
        // returns false.
        if (lsThumbprint == null) {
            if (other.lsThumbprint != null) {
                return false;
            }
        } else if (!lsThumbprint.equals(other.lsThumbprint)) {
            return false;
        }
        if (lsUrl == null) {
            if (other.lsUrl != null) {
                return false;
            }
        } else if (!lsUrl.equals(other.lsUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Values are printed without quotes.
        return "ConfigureLsResponse [lsUrl=" + lsUrl + ", lsThumbprint=" + lsThumbprint + "]";
    }
}
