/*
 * Username-and-password variant of AuthRequest, chosen by the "credentials" type name and built by
 * Jackson through the annotated constructor. Its equals and hashCode chain to the base class, so
 * the site, the username and the password all take part.
 */
package com.vmware.h4.cloud.api.model.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request payload that can be used to operate a session of a user to another federated site using user identifier and
 * password (=user credentials).
 */
@ApiModel(description = "Request payload used when extending a user session to a remote VCDA site using VMware Cloud Director username and password credentials.")
public class CredentialsAuthRequest extends AuthRequest {
    /**
     * Neither credential field declares a validation constraint, so a null username or password is
     * accepted when the object is built and when it is validated.
     */
    @ApiModelProperty(
            value = "${credentialsAuthRequest.vcdUsername.description}",
            example = "${credentialsAuthRequest.vcdUsername.example}"
    )
    public final String vcdUsername;

    @ApiModelProperty(
            value = "${credentialsAuthRequest.vcdPassword.description}",
            example = "${credentialsAuthRequest.vcdPassword.example}"
    )
    public final String vcdPassword;

    @JsonCreator
    public CredentialsAuthRequest(@JsonProperty("site") String site,
                                  @JsonProperty("vcdUsername") String vcdUsername,
                                  @JsonProperty("vcdPassword") String vcdPassword) {
        super(site);
        this.vcdUsername = vcdUsername;
        this.vcdPassword = vcdPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CredentialsAuthRequest that = (CredentialsAuthRequest) o;

        // This comparison is null-safe: two null usernames count as equal, while a null and a
        // non-null do not.
        if (vcdUsername != null ? !vcdUsername.equals(that.vcdUsername) : that.vcdUsername != null)
            return false;
        return vcdPassword != null ? vcdPassword.equals(that.vcdPassword) : that.vcdPassword == null;
    }

    @Override
    public int hashCode() {
        // The hash is built as 31*previous + field hash, with null fields counting as 0. For
        // example, a base hash of 0 and field hashes 5 and 7 give 31*0+5 = 5, then 31*5+7 = 162.
        int result = super.hashCode();
        result = 31 * result + (vcdUsername != null ? vcdUsername.hashCode() : 0);
        result = 31 * result + (vcdPassword != null ? vcdPassword.hashCode() : 0);
        return result;
    }
}
