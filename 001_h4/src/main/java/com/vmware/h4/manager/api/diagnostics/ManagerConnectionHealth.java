/*
 * An immutable value describing one runtime's connection health: its identifier, an optional error
 * for a failed connection, and an API version string. Jackson builds instances through the
 * annotated constructor, which maps each JSON property to one argument by name. Equality, hashing
 * and the string form all use the same three fields.
 */
package com.vmware.h4.manager.api.diagnostics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.ApiOptional;

import java.util.Objects;
import java.util.UUID;

public class ManagerConnectionHealth {

    /**
     * <br>
     * Type: {@link UUID}
     */
    public final UUID runtimeId;

    /**
     * <br>
     * Type: {@link ApiError}
     */
    public final ApiOptional<ApiError> connectionError;

    /**
     * <br>
     * Type: {@link String}
     */
    @Since("3.5")
    public final String apiVersion;

    /**
     * When a property is absent from the JSON, Jackson passes null for these reference-typed
     * arguments. No argument is checked.
     */
    @JsonCreator
    public ManagerConnectionHealth(@JsonProperty("runtimeId") UUID runtimeId,
                                   @JsonProperty("connectionError") ApiOptional<ApiError> connectionError,
                                   @JsonProperty("apiVersion") String apiVersion) {
        this.runtimeId = runtimeId;
        this.connectionError = connectionError;
        this.apiVersion = apiVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so an instance of a subclass can compare equal, and a null argument
        // returns false.
        if (!(o instanceof ManagerConnectionHealth)) return false;
        ManagerConnectionHealth that = (ManagerConnectionHealth) o;
        return Objects.equals(runtimeId, that.runtimeId) &&
                Objects.equals(connectionError, that.connectionError) &&
                Objects.equals(apiVersion, that.apiVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(runtimeId, connectionError, apiVersion);
    }

    @Override
    public String toString() {
        // Only apiVersion is wrapped in single quotes.
        return "ManagerConnectionHealth{" +
                "runtimeId=" + runtimeId +
                ", connectionError=" + connectionError +
                ", apiVersion='" + apiVersion + '\'' +
                '}';
    }
}
