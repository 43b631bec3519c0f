/*
 * Multisite variant of AuthRequest, chosen by the "multisite" type name, which adds only an
 * organization to the target site. Equality and hashing chain to the base class, and toString
 * reports the organization.
 */
package com.vmware.h4.cloud.api.model.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request payload that can be used to operate a session of a user to another federated site in the case when these
 * sites have a multi-site relationship between them.
 */
@Since("4.1")
@ApiModel(description = "Request payload used when extending a user session to a remote VCDA site using VMware Cloud Director Multisite.")
public class MultiSiteAuthRequest extends AuthRequest {
    @ApiModelProperty(value = "${multiSiteAuthRequest.org.description}", example = "${multiSiteAuthRequest.org.example}")
    public final String org;

    @JsonCreator
    public MultiSiteAuthRequest(@JsonProperty("site") String site, @JsonProperty("org") String org) {
        super(site);
        this.org = org;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof MultiSiteAuthRequest)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        MultiSiteAuthRequest that = (MultiSiteAuthRequest) o;
        // By this point super.equals has matched the class and the site, so org is the only field
        // left to compare.
        return Objects.equals(org, that.org);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), org);
    }

    @Override
    public String toString() {
        // The output lists only org; site does not appear.
        return "MultiSiteAuthRequest{" +
            "org='" + org + '\'' +
            '}';
    }
}
