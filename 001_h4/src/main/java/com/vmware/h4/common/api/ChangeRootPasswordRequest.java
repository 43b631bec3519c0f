/*
 * Immutable Jackson request body that carries one value, the new root password, under the JSON
 * property rootPassword. Two requests are equal and hash alike exactly when their passwords are
 * equal, including when both are null.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * There is no toString override, so string conversion uses Object's form of class name and hash
 * code and does not include the password.
 */
@Api("${change.root.password.request.example}")
@ApiModel(description = "Represents a payload to be used when changing the root password of the VCDA appliance.")
public class ChangeRootPasswordRequest {

    /**
     * A plain string kept as received; nothing here checks its length or content.
     */
    @ApiModelProperty(value = "New root password.", example = "mynewpassword")
    public final String rootPassword;

    @JsonCreator
    public ChangeRootPasswordRequest(@JsonProperty("rootPassword") String rootPassword) {
        this.rootPassword = rootPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChangeRootPasswordRequest that = (ChangeRootPasswordRequest) o;
        return Objects.equals(rootPassword, that.rootPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rootPassword);
    }
}
