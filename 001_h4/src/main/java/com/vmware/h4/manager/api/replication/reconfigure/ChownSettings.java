/*
 * Immutable request body that carries an optional new owner for a replication, built by Jackson
 * through the single-argument creator. Equality, hashing and the string form depend only on the
 * owner value, so two requests with the same owner compare equal, and so do two requests that both
 * lack one.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Request payload for changing the ownership of a replication.")
public class ChownSettings {
    @ApiModelProperty(value = "Optional owner of the replication, if omitted the currently logged in user becomes the owner.", example = "org1@site1")
    public final String owner;

    @JsonCreator
    public ChownSettings(
            @JsonProperty("owner")
            String owner) {
        // Stored as given with no default, so a null owner stays null and choosing the owner in
        // that case is left to the code that reads this field.
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChownSettings that = (ChownSettings) o;
        return Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner);
    }

    @Override
    public String toString() {
        return "ChownSettings{" +
                "owner='" + owner + '\'' +
                '}';
    }
}
