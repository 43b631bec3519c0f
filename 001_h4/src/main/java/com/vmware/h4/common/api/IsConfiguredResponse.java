/*
 * Wraps a single JSON flag saying whether the service is configured; Jackson builds it through the
 * annotated constructor.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Response payload containing information about whether the service is configured.")
public class IsConfiguredResponse {

    @ApiModelProperty(value = "Indicates whether the service is configured.", example = "true")
    public final boolean isConfigured;

    /**
     * The parameter is a primitive boolean, so under Jackson's default settings a body without
     * isConfigured becomes false, not null.
     */
    @JsonCreator
    public IsConfiguredResponse(@JsonProperty("isConfigured") boolean isConfigured) {
        this.isConfigured = isConfigured;
    }
}
