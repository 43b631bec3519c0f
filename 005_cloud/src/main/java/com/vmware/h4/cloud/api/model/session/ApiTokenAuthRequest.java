/*
 * Immutable request body for the "apiToken" type name registered on AuthRequest, holding a target
 * site, an API token and an organization. Jackson builds it through the annotated constructor.
 * equals and hashCode add token and org to the base class's site comparison, and toString keeps
 * the token out of its output.
 */
package com.vmware.h4.cloud.api.model.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

/**
 * Request payload that can be used to operate a session of a user to another federated site using
 * remote vcd API auth token.
 */
@Since("4.7")
@ApiModel(description = "Request payload used when extending a user session using VMware Cloud Director API Token.")
public class ApiTokenAuthRequest extends AuthRequest {
    /**
     * A blank or null value is rejected only when Bean Validation runs over the instance; the
     * constructor stores whatever it is given.
     */
    @NotBlank
    @ApiModelProperty(
            value = "${apiTokenAuthRequest.token.description}",
            example = "${apiTokenAuthRequest.token.example}"
    )
    public final String token;

    @NotBlank
    @ApiModelProperty(value = "${apiTokenAuthRequest.org.description}", example = "${apiTokenAuthRequest.org.example}")
    public final String org;

    @JsonCreator
    public ApiTokenAuthRequest(@JsonProperty("site") String site,
                               @JsonProperty("token") String token,
                               @JsonProperty("org") String org) {
        super(site);
        this.token = token;
        this.org = org;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check guards the cast below; super.equals then also requires the exact
        // same runtime class and an equal site.
        if (!(o instanceof ApiTokenAuthRequest)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ApiTokenAuthRequest that = (ApiTokenAuthRequest) o;
        return Objects.equals(token, that.token) &&
                Objects.equals(org, that.org);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the values as 31*previous + next, starting from 1, so three zero
        // hash codes give 29791.
        return Objects.hash(super.hashCode(), token, org);
    }

    @Override
    public String toString() {
        // The token is printed as a fixed placeholder, so the output of this method never contains
        // the token value.
        return "ApiTokenAuthRequest{" +
                "token=(censored)" +
                ", org='" + org + '\'' +
                ", site='" + site + '\'' +
                '}';
    }
}
