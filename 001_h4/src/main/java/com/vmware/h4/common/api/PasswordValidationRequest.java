/*
 * Request body carrying a single password to validate, built by Jackson from the password
 * property.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class PasswordValidationRequest {
    @NotNull
    public final String password;

    @JsonCreator
    public PasswordValidationRequest(@JsonProperty("password") String password) {
        this.password = password;
    }
}
