/*
 * Carries an optional new description and optional new Replicator connection details, either of
 * which may be null. A second constructor unwraps Optionals into that same null form. sanitize
 * produces a copy in which the nested details have their passwords censored and the description is
 * left as it is.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * Payload for updating the connection details of a Replicator instance.
 */
@Api("${update.replicator.request.example}")
@Since("4.6")
@ApiModel(description = "Payload for updating the connection details of a Replicator instance.")
public class UpdateReplicatorRequest {

    @ApiModelProperty(value = "Description for the Replicator.", example = "Some description.")
    public final String description;

    @ApiModelProperty("Connection details of the Replicator.")
    public final RemoteReplicatorDetails details;

    @JsonCreator
    public UpdateReplicatorRequest(
            @JsonProperty("description") String description,
            @JsonProperty("details") RemoteReplicatorDetails details) {
        this.description = description;
        this.details = details;
    }

    /**
     * An empty Optional becomes null, so Optional.empty() and a JSON body without the property
     * build the same object; passing a null Optional itself throws NullPointerException from
     * orElse.
     */
    public UpdateReplicatorRequest(Optional<String> description, Optional<RemoteReplicatorDetails> details) {
        this(description.orElse(null), details.orElse(null));
    }

    /**
     * A null details stays null rather than having sanitize called on it; otherwise the nested
     * object's own sanitize replaces both of its passwords.
     */
    public UpdateReplicatorRequest sanitize() {
        return new UpdateReplicatorRequest(
                description,
                details != null ? details.sanitize() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateReplicatorRequest that = (UpdateReplicatorRequest) o;
        return Objects.equals(description, that.description) && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, details);
    }

    /**
     * Prints details through RemoteReplicatorDetails.toString, which hides the passwords even on a
     * request that was never sanitized.
     */
    @Override
    public String toString() {
        return "UpdateReplicatorRequest{" +
                "description='" + description + '\'' +
                ", details=" + details +
                '}';
    }
}
