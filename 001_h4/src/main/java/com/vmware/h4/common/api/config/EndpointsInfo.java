/*
 * Pairs two endpoint configurations, one labelled configured and one effective, so a client can
 * see both side by side. The class only holds and compares them. Equality and hashing delegate to
 * EndpointConfiguration, so two instances match when both nested configurations match field by
 * field. Either one may be null.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Api("${endpoints.info.example}")
@ApiModel(description = "Provides information about the configured public endpoints.")
public class EndpointsInfo {
    @ApiModelProperty("The configured endpoints.")
    public final EndpointConfiguration configured;

    @ApiModelProperty("The effective endpoints.")
    public final EndpointConfiguration effective;

    @JsonCreator
    public EndpointsInfo(
            @JsonProperty("configured") EndpointConfiguration configured,
            @JsonProperty("effective") EndpointConfiguration effective) {
        this.configured = configured;
        this.effective = effective;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EndpointsInfo that = (EndpointsInfo) o;
        return Objects.equals(configured, that.configured) &&
                Objects.equals(effective, that.effective);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configured, effective);
    }

    @Override
    public String toString() {
        // Each configuration appears in its own toString form, nested inside this one.
        return "EndpointsInfo{" +
                "configured=" + configured +
                ", effective=" + effective +
                '}';
    }
}
