/*
 * Immutable status of an autonomous edge with two optional parts: a connection error, and whether
 * the uplink port is configured. Either part may be null, and the no-argument constructor builds
 * an instance where both are. equals and hashCode cover both fields, treating two nulls as a
 * match.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class AutonomousEdgeState {

    public final ApiError connectionError;
    /**
     * This is a boxed Boolean, so it has three values: true, false, and null, which the
     * no-argument constructor uses.
     */
    public final Boolean uplinkPortConfigured;

    public AutonomousEdgeState() {
        this(null, null);
    }

    @JsonCreator
    public AutonomousEdgeState(@JsonProperty("connectionError") ApiError connectionError,
                               @JsonProperty("uplinkPortConfigured") Boolean uplinkPortConfigured) {
        this.connectionError = connectionError;
        this.uplinkPortConfigured = uplinkPortConfigured;
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionError, uplinkPortConfigured);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AutonomousEdgeState other = (AutonomousEdgeState) obj;
        return Objects.equals(connectionError, other.connectionError) &&
                Objects.equals(uplinkPortConfigured, other.uplinkPortConfigured);
    }

    @Override
    public String toString() {
        return "AutonomousEdgeState {connectionError=" + connectionError + ", uplinkPortConfigured=" + uplinkPortConfigured + "}";
    }
}
