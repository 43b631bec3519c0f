/*
 * Holds an SSO user name and password for Jackson binding, both marked @NotNull for bean
 * validation. equals and hashCode compare both values, while toString masks the password.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since( "4.3" )
public class SsoCredentials {

    @NotNull
    public final String ssoUser;

    @NotNull
    public final String ssoPassword;

    @JsonCreator
    public SsoCredentials(@JsonProperty("ssoUser") String ssoUser,
                          @JsonProperty("ssoPassword") String ssoPassword) {
        this.ssoUser = ssoUser;
        this.ssoPassword = ssoPassword;
    }

    /**
     * The password is replaced by a fixed placeholder so that logging this object does not print
     * it; the user name is printed as is.
     */
    @Override
    public String toString() {
        //@formatter:off
        return "SsoCredentials{" +
                "ssoUser='" + ssoUser + '\'' +
                ", ssoPassword='" + "<censored>" + '\'' +
                '}';
        //@formatter:on
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SsoCredentials that = (SsoCredentials) o;
        return  Objects.equals(ssoUser, that.ssoUser) &&
                Objects.equals(ssoPassword, that.ssoPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssoUser, ssoPassword);
    }
}
