/*
 * Immutable description of one tunnel's API endpoint: its id, URL and certificate string as read
 * from JSON. Equality and hashing cover all three fields, so lists of these compare element by
 * element, as TunnelSettings does. Its text form is Object's default, so text that embeds it, such
 * as TunnelSettings or TunnelConnectivity output, shows only the class name and hash.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents the API endpoint of a Tunnel service.")
public class TunnelApiEndpoint {
    @ApiModelProperty(value = "ID of the tunnel.", example = "58ae326f-29bc-4c0c-b00a-95c5f91c5586")
    public final String id;
    @ApiModelProperty(
            value = "URL pointing to the API endpoint of the tunnel.",
            example = "https://tunneladdress:8047/")
    	public final String url;

    @ApiModelProperty(value = "Base-64 encoded certificate of the tunnel.", example = "MIIDb...")
    public final String certificate;

    /**
     * Each value is stored as received; nothing here parses the URL or decodes the certificate.
     */
    @JsonCreator
    public TunnelApiEndpoint(
            @JsonProperty("id") String id,
            @JsonProperty("url") String url,
            @JsonProperty("certificate") String certificate) {
        this.id = id;
        this.url = url;
        this.certificate = certificate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TunnelApiEndpoint that = (TunnelApiEndpoint) o;
        // Compares all three fields with null-safe checks, so two endpoints with the same id but
        // different URLs are unequal.
        return Objects.equals(id, that.id) &&
                Objects.equals(url, that.url) &&
                Objects.equals(certificate, that.certificate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, url, certificate);
    }
    
}
