/*
 * Reports on one peer connection in an immutable object: the peer's runtime UUID, an optional
 * connection error, and the site, API version and public URL. Jackson builds it through the
 * annotated constructor. Only toString is overridden, so equality and hashing fall back to object
 * identity from Object.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.ApiOptional;

import io.swagger.annotations.ApiModelProperty;

import java.util.UUID;

public class PeerConnectionHealth {
    /**
     * The value and example here are ${...} placeholders, not literal text.
     */
    @ApiModelProperty(value = "${peerConnectionHealth.runtimeId.description}",
                      example = "${peerConnectionHealth.runtimeId.example}")
    public final UUID runtimeId;

    public final ApiOptional<ApiError> connectionError;

    @ApiModelProperty(value = "${peerConnectionHealth.localSite.description}",
            example = "${peerConnectionHealth.localSite.example}")
    public final String localSite;

    @ApiModelProperty(value = "${peerConnectionHealth.apiVersion.description}",
                      example = "${peerConnectionHealth.apiVersion.example}")
    public final String apiVersion;

    @ApiModelProperty(value = "${peerConnectionHealth.apiPublicUrl.description}",
                      example = "${peerConnectionHealth.apiPublicUrl.example}")
    public final String apiPublicUrl;

    @JsonCreator
    public PeerConnectionHealth(@JsonProperty("runtimeId") final UUID runtimeId,
                                @JsonProperty("connectionError") final ApiOptional<ApiError> connectionError,
                                @JsonProperty("localSite") final String localSite,
                                @JsonProperty("apiVersion") final String apiVersion,
                                @JsonProperty("apiPublicUrl") final String apiPublicUrl) {
        this.runtimeId = runtimeId;
        this.connectionError = connectionError;
        this.localSite = localSite;
        this.apiVersion = apiVersion;
        this.apiPublicUrl = apiPublicUrl;
    }

    /**
     * Lists the fields in a different order from the constructor, starting with apiVersion; the
     * error wrapper is printed through its own toString.
     */
    @Override
    public String toString() {
        return "PeerConnectionHealth{" +
               "apiVersion='" + apiVersion + '\'' +
               ", apiPublicUrl='" + apiPublicUrl + '\'' +
               ", runtimeId=" + runtimeId +
               ", connectionError=" + connectionError +
               ", localSite='" + localSite + '\'' +
               '}';
    }
}
