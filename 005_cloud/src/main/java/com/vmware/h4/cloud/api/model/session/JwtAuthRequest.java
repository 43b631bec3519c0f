/*
 * Access-token variant of AuthRequest, selected by the "accessToken" type name, carrying the token
 * and a context value alongside the target site. Jackson fills it through the annotated
 * constructor, and equality and hashing combine the base site check with both fields.
 */
package com.vmware.h4.cloud.api.model.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request payload that can be used to operate a session associated to a user to another federated site, using VCD
 * user session authorization token.
 */
@Since("4")
@ApiModel(description = "Request payload used when extending a user session to a remote VCDA site using VMware Cloud " +
        "Director Access Token.")
public class JwtAuthRequest extends AuthRequest {
    @ApiModelProperty(
            value = "${accessTokenAuthRequest.cookie.description}",
            example = "${accessTokenAuthRequest.cookie.example}"
    )
    public final String accessToken;

    @Since("4.1")
    @ApiModelProperty(
            value = "${accessTokenAuthRequest.context.description}",
            example = "${accessTokenAuthRequest.context.example}"
    )
    public final String context;

    @JsonCreator
    public JwtAuthRequest(@JsonProperty("site") String site,
                          @JsonProperty("accessToken") String accessToken,
                          @JsonProperty("context") String context) {
        super(site);
        this.accessToken = accessToken;
        this.context = context;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test permits the cast; super.equals still requires the same runtime class
        // and an equal site.
        if (!(o instanceof JwtAuthRequest)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        JwtAuthRequest that = (JwtAuthRequest) o;
        return Objects.equals(accessToken, that.accessToken) &&
                Objects.equals(context, that.context);
    }

    @Override
    public int hashCode() {
        // Either field may be null; Objects.hash counts a null as 0.
        return Objects.hash(super.hashCode(), accessToken, context);
    }
}
