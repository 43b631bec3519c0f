/*
 * Immutable Jackson response carrying the service instance id as a UUID, plus a lookup service URL
 * and a certificate thumbprint. equals and hashCode are written out by hand over the same three
 * fields, and each handles null, so the two stay consistent with each other.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.UUID;

@ApiModel(description = "Contains the configuration of the VCDA appliance.")
public class ConfigResponse {
    @ApiModelProperty(value = "The instance ID of this service.",
                      example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba")
    public final UUID id;

    @ApiModelProperty(value = "The URL of the vCenter Server Lookup Service.",
                      example = "https://vc1/lookupservice/sdk")
    public final String lsUrl;

    @ApiModelProperty(value = "The fingerprint of the vCenter Server Lookup Service SSL certificate.",
                      example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7:B9:CC:8C:85")
    public final String lsThumbprint;

    @JsonCreator
    public ConfigResponse(@JsonProperty("id") UUID id,
                          @JsonProperty("lsUrl") String lsUrl,
                          @JsonProperty("lsThumbprint") String lsThumbprint) {
        this.id = id;
        this.lsUrl = lsUrl;
        this.lsThumbprint = lsThumbprint;
    }

    @Override
    public int hashCode() {
        // The 31-multiplier hash runs in the order id, lsThumbprint, lsUrl, and a null field
        // contributes 0; with all three null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 =
        // 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        // Exact class check, so subclasses never compare equal to a ConfigResponse.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConfigResponse other = (ConfigResponse) obj;
        // Each field is checked the same way: null matches only null, otherwise the value's own
        // equals decides, and the first mismatch returns false.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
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
        // Values are printed unquoted, as in ConfigResponse [id=..., lsUrl=null,
        // lsThumbprint=null].
        return "ConfigResponse [id=" + id + ", lsUrl=" + lsUrl + ", lsThumbprint=" + lsThumbprint + "]";
    }
}
