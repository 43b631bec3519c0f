/*
 * Immutable request body for generating a backup on demand, carrying only the password supplied
 * with it. Jackson builds it through the annotated constructor, and equality depends solely on
 * that password.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

@Since("4.1")
@ApiModel(
        description = "Represents a request payload necessary when generating an appliance backup."
)
public class NewBackupRequest {

    /**
     * When bean validation is applied to this object, it rejects a null, empty or whitespace-only
     * password.
     */
    @ApiModelProperty(
            value = "${newBackupRequest.password.description}",
            example = "${newBackupRequest.password.example}"
    )
    @NotBlank
    public final String password;

    @JsonCreator
    public NewBackupRequest(@JsonProperty("password") final String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NewBackupRequest that = (NewBackupRequest) o;
        return Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(password);
    }

}
