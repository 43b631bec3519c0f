/*
 * Response body that wraps a list of tunnel endpoint entries, created by Jackson from the
 * "tunnels" array of a JSON object. The Swagger annotation documents the list in the API model,
 * with a sample entry showing an id, a url and a certificate.
 */
package com.vmware.h4.common.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "Contains information related to the registered Tunnel services.")
public class TunnelServicesResponse {
    @ApiModelProperty(value = "List of registered Tunnel service instances.",
            example = "[ " +
                    "{ \"id\": \"91f729d0-8d37-45da-8648-a3fac9466119\"," +
                    " \"url\": \"https://10.71.249.18:8047/\"," +
                    " \"certificate\": \"MIID...\" " +
                    "} ]")
    public final List<TunnelApiEndpoint> tunnels;

    @JsonCreator
    public TunnelServicesResponse(@JsonProperty("tunnels") List<TunnelApiEndpoint> tunnels) {
        // The list reference is stored exactly as passed in.
        this.tunnels = tunnels;
    }
}
