/*
 * Describes an on-premise replicator in an immutable object: a free-text description, a peer state
 * and a build version tagged 4.4, all read from JSON through the annotated constructor. Equality
 * and hashing cover all three fields. A missing buildVersion arrives as null and matches only
 * another null.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.peer.PeerState;

import java.util.Objects;

/**
 * An on premise replicator.
 */
public class OnPremReplicator {
    public final String description;

    public final PeerState state;

    @Since("4.4")
    public final String buildVersion;

    @JsonCreator
    public OnPremReplicator(@JsonProperty("description") final String description,
                            @JsonProperty("state") final PeerState state,
                            @JsonProperty("buildVersion") final String buildVersion) {
        this.description = description;
        this.state = state;
        this.buildVersion = buildVersion;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses instanceof rather than an exact class match, so a subclass with equal fields counts
        // as equal; a null argument fails the instanceof test and returns false.
        if (!(o instanceof OnPremReplicator)) return false;
        final OnPremReplicator that = (OnPremReplicator) o;
        return Objects.equals(description, that.description) &&
               Objects.equals(state, that.state) &&
               Objects.equals(buildVersion, that.buildVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, state, buildVersion);
    }

    @Override
    public String toString() {
        return "OnPremReplicator{" +
               "description='" + description + '\'' +
               ", state=" + state +
               ", buildVersion='" + buildVersion + '\'' +
               '}';
    }
}
