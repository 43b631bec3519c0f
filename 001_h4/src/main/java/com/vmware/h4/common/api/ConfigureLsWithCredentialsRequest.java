/*
 * Extends the lookup service request with SSO admin credentials, so one JSON body carries url,
 * thumbprint and ssoAdminCredentials. Jackson uses this class's own creator, which passes url and
 * thumbprint up to the parent constructor and stores the credentials here. equals, hashCode and
 * toString are overridden to include all three fields.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Api("${configure.setLsWithCredentials.request.example}")
@Since("4.6")
@ApiModel(description = "Contains the necessary information required to configure the LookupService using credentials for authentication.")
public class ConfigureLsWithCredentialsRequest extends ConfigureLsRequest {

    @ApiModelProperty(value = "The SSO admin credentials.",
            example = "{ " +
                    "\"ssoUser\": \"Administrator@VSPHERE.LOCAL\"," +
                    " \"ssoPassword\": \"myssopassword\" " +
                    "}")
    public final SsoCredentials ssoAdminCredentials;

    @JsonCreator
    public ConfigureLsWithCredentialsRequest(@JsonProperty("url") String url,
                                             @JsonProperty("thumbprint") String thumbprint,
                                             @JsonProperty("ssoAdminCredentials") SsoCredentials ssoAdminCredentials) {
        // The parent constructor must set url and thumbprint, because both are final fields
        // declared there.
        super(url, thumbprint);
        this.ssoAdminCredentials = ssoAdminCredentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because both this class and its parent compare exact classes, equality stays symmetric
        // between them.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConfigureLsWithCredentialsRequest that = (ConfigureLsWithCredentialsRequest) o;
        return Objects.equals(url, that.url) &&
                Objects.equals(thumbprint, that.thumbprint) &&
                Objects.equals(ssoAdminCredentials, that.ssoAdminCredentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, thumbprint, ssoAdminCredentials);
    }

    @Override
    public String toString() {
        // The credentials are appended through SsoCredentials' own toString, whatever that prints.
        return "ConfigureLsWithCredentialsRequest{" +
                "url='" + url + '\'' +
                ", thumbprint='" + thumbprint + '\'' +
                ", ssoAdminCredentials=" + ssoAdminCredentials +
                '}';
    }
}
