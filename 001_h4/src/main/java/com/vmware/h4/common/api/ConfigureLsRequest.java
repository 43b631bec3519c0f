/*
 * Immutable Jackson request body naming the lookup service URL to use and the SSL certificate
 * thumbprint expected from it. The class is not final: ConfigureLsWithCredentialsRequest extends
 * it and reuses its two public fields through the super constructor.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Api("${configure.ls.request.example}")
@ApiModel(description = "Contains the necessary information required to configure the LookupService.")
public class ConfigureLsRequest {

    @ApiModelProperty(value = "The URL of the LookupService this service should use.",
                      example = "https://vc1/lookupservice/sdk")
    public final String url;

    @ApiModelProperty(value = "The fingerprint of the vCenter Server Lookup Service SSL certificate.",
                      example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7:B9:CC:8C:85")
    public final String thumbprint;

    @JsonCreator
    public ConfigureLsRequest(@JsonProperty("url") String url, @JsonProperty("thumbprint") String thumbprint) {
        this.url = url;
        this.thumbprint = thumbprint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Both this class and its subclass compare exact classes, which keeps equals symmetric; a
        // ConfigureLsRequest therefore never equals a ConfigureLsWithCredentialsRequest with the
        // same url and thumbprint.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConfigureLsRequest that = (ConfigureLsRequest) o;
        return Objects.equals(url, that.url) &&
               Objects.equals(thumbprint, that.thumbprint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, thumbprint);
    }

    @Override
    public String toString() {
        // Both strings are quoted, so null values print as 'null'.
        return "ConfigureLsRequest{" +
               "url='" + url + '\'' +
               ", thumbprint='" + thumbprint + '\'' +
               '}';
    }
}
