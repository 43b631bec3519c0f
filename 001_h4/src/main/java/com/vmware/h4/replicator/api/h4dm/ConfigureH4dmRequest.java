/*
 * Request body carrying a name and an optional description, bound by Jackson through the annotated
 * constructor. Only name carries @NotNull, so a validator rejects a missing name but accepts a
 * missing description; the constructor itself checks neither.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * Name and description the data mover's local site gets when it is configured.
 */
@Since("4.2")
public class ConfigureH4dmRequest {
    @NotNull
    public final String name;
    public final String description;

    @JsonCreator
    public ConfigureH4dmRequest(@JsonProperty("name") String name,
                                @JsonProperty("description") String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigureH4dmRequest that = (ConfigureH4dmRequest) o;
        // Both fields take part, and two null descriptions count as equal.
        return Objects.equals(name, that.name) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description);
    }

    @Override
    public String toString() {
        // A null description prints as 'null' inside the quotes.
        return "ConfigureH4dmRequest{name='" + name + "', description='" + description + "'}";
    }
}
