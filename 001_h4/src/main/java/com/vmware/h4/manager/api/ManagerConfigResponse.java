/*
 * Manager configuration returned by the API, built by Jackson through the annotated constructor.
 * The id and the Lookup Service URL and thumbprint are handed to ConfigResponse, while site and
 * the two tunnel fields stay here. The tunnel fields are hidden from Swagger and tagged @Since 4.4
 * and @Until 4.5, but they still take part in equals, hashCode and toString.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;
import com.vmware.h4.common.api.ConfigResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Api("${manager.config.response.example}")
@ApiModel(description = "Contains the configuration of the VCDA appliance.")
public class ManagerConfigResponse extends ConfigResponse {
    @ApiModelProperty(value = "The site name.", example = "site1")
    public final String site;

    @Since("4.4")
    @Until("4.5")
    @ApiModelProperty(hidden = true)
    public final String tunnelUrl;

    @Since("4.4")
    @Until("4.5")
    @ApiModelProperty(hidden = true)
    public final String tunnelCertificate;

    @JsonCreator
    public ManagerConfigResponse(@JsonProperty("id") UUID id,
                                 @JsonProperty("site") String site,
                                 @JsonProperty("lsUrl") String lsUrl,
                                 @JsonProperty("lsThumbprint") String lsThumbprint,
                                 @JsonProperty("tunnelUrl") String tunnelUrl,
                                 @JsonProperty("tunnelCertificate") String tunnelCertificate) {
        // The superclass receives id, lsUrl and lsThumbprint in that order, which differs from
        // this constructor's parameter order because site sits between id and lsUrl.
        super(id, lsUrl, lsThumbprint);
        this.site = site;
        this.tunnelUrl = tunnelUrl;
        this.tunnelCertificate = tunnelCertificate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than getClass, so a subclass instance passes this check, and a
        // null o fails it because instanceof is false for null.
        if (!(o instanceof ManagerConfigResponse)) return false;
        // Delegates the inherited state to ConfigResponse.equals before comparing the local
        // fields.
        if (!super.equals(o)) return false;
        ManagerConfigResponse that = (ManagerConfigResponse) o;
        return Objects.equals(site, that.site) &&
                Objects.equals(tunnelUrl, that.tunnelUrl) &&
                Objects.equals(tunnelCertificate, that.tunnelCertificate);
    }

    @Override
    public int hashCode() {
        // Mixes in super.hashCode() so that the hash agrees with equals, which also consults the
        // superclass.
        return Objects.hash(super.hashCode(), site, tunnelUrl, tunnelCertificate);
    }

    @Override
    public String toString() {
        // Prints the local fields and then id, lsUrl and lsThumbprint, read directly from
        // ConfigResponse; the tunnel certificate appears in full.
        return "ManagerConfigResponse{" +
               "site='" + site + '\'' +
               ", tunnelUrl='" + tunnelUrl + '\'' +
               ", tunnelCertificate='" + tunnelCertificate + '\'' +
               ", id=" + id +
               ", lsUrl='" + lsUrl + '\'' +
               ", lsThumbprint='" + lsThumbprint + '\'' +
               '}';
    }
}
