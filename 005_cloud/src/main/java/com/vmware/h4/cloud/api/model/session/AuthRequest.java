/*
 * Abstract base for the session-extension request bodies. Jackson reads the "type" property of the
 * JSON object and picks one of the four registered subclasses by name. Each subclass passes the
 * target site to this constructor. Callers that know the variant narrow to it with the asX
 * methods, and equality here covers only the site and the exact runtime class.
 */
package com.vmware.h4.cloud.api.model.session;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        // Each name is matched against the incoming "type" property, so renaming one changes what
        // clients must send.
        @JsonSubTypes.Type(value = JwtAuthRequest.class, name = "accessToken"),
        @JsonSubTypes.Type(value = CredentialsAuthRequest.class, name = "credentials"),
        @JsonSubTypes.Type(value = MultiSiteAuthRequest.class, name = "multisite"),
        @JsonSubTypes.Type(value = ApiTokenAuthRequest.class, name = "apiToken")
})
@Api("${extend.vcdcredentials.example}")
@ApiModel(description = "Base class for request payloads for extending a session to a remote VMware Cloud Director site.")
public abstract class AuthRequest {
    @ApiModelProperty(
            value = "${authRequest.site.description}",
            example = "${authRequest.site.example}"
    )
    @NotNull
    public final String site;

    public AuthRequest(String site) {
        this.site = site;
    }

    // Each asX method is a plain cast and throws ClassCastException when the instance is another
    // variant, so check the runtime type first.
    public JwtAuthRequest asJwtAuth() {
        return (JwtAuthRequest) this;
    }

    public CredentialsAuthRequest asCredentialsAuth() {
        return (CredentialsAuthRequest) this;
    }

    public MultiSiteAuthRequest asMultisiteAuth() {
        return (MultiSiteAuthRequest) this;
    }

    public ApiTokenAuthRequest asApiTokenAuth() {
        return (ApiTokenAuthRequest) this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass rather than using instanceof, two requests with the same
        // site but different variants are unequal.
        if (o == null || getClass() != o.getClass()) return false;

        AuthRequest that = (AuthRequest) o;

        return site != null ? site.equals(that.site) : that.site == null;
    }

    @Override
    public int hashCode() {
        return site != null ? site.hashCode() : 0;
    }
}
