/*
 * Reports one local tunnel endpoint together with the result of reaching it. According to the
 * property description, a null error means the connection succeeded, and any other value holds the
 * error. The class only carries and compares the two values; equality relies on
 * TunnelApiEndpoint's and ApiError's own equals.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents connectivity information of the Tunnel service.")
public class TunnelConnectivity {
    @ApiModelProperty("Information about the local Tunnel Service.")
    public final TunnelApiEndpoint tunnelService;

    /**
     * Null means success, so callers must test for null rather than inspect an error's contents.
     */
    @ApiModelProperty(
            value = "Indicates if the Manager Service can communicate with this local Tunnel Service. The connection is successful when the value is Null, otherwise the value shows the error.")
    public final ApiError error;

    @JsonCreator
    public TunnelConnectivity(
            @JsonProperty("tunnelService") TunnelApiEndpoint tunnelService,
            @JsonProperty("error") ApiError error) {
        this.tunnelService = tunnelService;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TunnelConnectivity that = (TunnelConnectivity) o;
        // Two results match only when both the endpoint and the error compare equal, with null
        // counted equal to null.
        return Objects.equals(tunnelService, that.tunnelService) &&
                Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tunnelService, error);
    }

    @Override
    public String toString() {
        // The error part prints through ApiError's toString, or as "null" on success.
        return "TunnelConnectivity{" +
                "tunnelService=" + tunnelService +
                ", error=" + error +
                '}';
    }
    
}
