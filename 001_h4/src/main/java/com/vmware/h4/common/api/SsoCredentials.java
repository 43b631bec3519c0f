/*
 * Carries a single sign-on user and password, built by Jackson from the two properties. Both
 * fields are marked @NotNull for Bean Validation. toString masks the password so logged instances
 * don't reveal it, while equals and hashCode still compare the real password.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * The annotation value is a property placeholder resolved outside this class.
 */
@Api("${sso.credentials.example}")
@Since("4.3")
@ApiModel(description = "Represents Single Sign-On credentials.")
public class SsoCredentials {

    @ApiModelProperty(value = "The single-sign-on user name for the vCenter Server Lookup Service.",
            example = "Administrator@VSPHERE.LOCAL")
    @NotNull
    public final String ssoUser;

    @ApiModelProperty(value = "The password of the single-sign-on user for the vCenter Server Lookup Service.",
            example = "myssopassword")
    @NotNull
    public final String ssoPassword;

    @JsonCreator
    public SsoCredentials(@JsonProperty("ssoUser") String ssoUser,
                          @JsonProperty("ssoPassword") String ssoPassword) {
        this.ssoUser = ssoUser;
        this.ssoPassword = ssoPassword;
    }

    @Override
    public String toString() {
        // The password is replaced by fixed text no matter what its value is, including null.
        return "SsoCredentials{" +
                "ssoUser='" + ssoUser + '\'' +
                ", ssoPassword='<censored>'" +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SsoCredentials that = (SsoCredentials) o;
        // Two credential objects with the same user but different passwords are not equal.
        return Objects.equals(ssoUser, that.ssoUser) &&
                Objects.equals(ssoPassword, that.ssoPassword);
    }

    @Override
    public int hashCode() {

        // Hashes the password as well as the user, matching equals.
        return Objects.hash(ssoUser, ssoPassword);
    }
}
