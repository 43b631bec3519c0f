/*
 * Describes one replication: its id, owner, the settings it was created with, a last-update value,
 * both locations and a nested runtime state. Instances are never changed in place. withState and
 * withReplicationPlacement copy every field into a new object and swap in one value; the second
 * does this by delegating to DmReplicationSettings.withReplicationPlacement. equals, hashCode and
 * toString all cover the same seven fields. Any change to the field list must therefore be made in
 * all three, in the constructor and in both copy methods.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Objects;

@Since("4.2")
public class DmReplicationInfo {
    public final String id;
    public final String owner;
    public final DmReplicationSettings settings;
    /**
     * Primitive long, so it is 0 when absent from the JSON under Jackson defaults. equals compares
     * it with ==.
     */
    public final long lastUpdated;
    public final ReplicationLocation sourceLocation;
    public final ReplicationLocation destinationLocation;
    /**
     * Held by reference. A state with equal contents but a different object still compares equal,
     * because equals delegates to DmReplicationState.equals.
     */
    public final DmReplicationState state;

    @JsonCreator
    public DmReplicationInfo(
            @JsonProperty("id") final String id,
            @JsonProperty("owner") final String owner,
            @JsonProperty("settings") final DmReplicationSettings settings,
            @JsonProperty("lastUpdated") final long lastUpdated,
            @JsonProperty("sourceLocation") final ReplicationLocation sourceLocation,
            @JsonProperty("destinationLocation") final ReplicationLocation destinationLocation,
            @JsonProperty("state") final DmReplicationState state) {
        this.id = id;
        this.owner = owner;
        this.settings = settings;
        this.lastUpdated = lastUpdated;
        this.sourceLocation = sourceLocation;
        this.destinationLocation = destinationLocation;
        this.state = state;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance of any subclass never equals a plain
        // DmReplicationInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DmReplicationInfo that = (DmReplicationInfo) o;
        return lastUpdated == that.lastUpdated &&
                Objects.equals(id, that.id) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(settings, that.settings) &&
                Objects.equals(sourceLocation, that.sourceLocation) &&
                Objects.equals(destinationLocation, that.destinationLocation) &&
                Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner, settings, lastUpdated, sourceLocation, destinationLocation, state);
    }

    @Override
    public String toString() {
        return "DmReplicationInfo{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", settings=" + settings +
                ", lastUpdated=" + lastUpdated +
                ", sourceLocation=" + sourceLocation +
                ", destinationLocation=" + destinationLocation +
                ", state=" + state +
                '}';
    }

    /**
     * Create modified instance.
     * @param state replication state
     * @return modified instance
     */
    @JsonIgnore
    public DmReplicationInfo withState(final DmReplicationState state) {
        // Passing null gives a copy with no state. The other six fields are shared with this
        // instance, not copied.
        return new DmReplicationInfo(id, owner, settings, lastUpdated, sourceLocation, destinationLocation, state);
    }

    /**
     * Create modified instance.
     * @param replicationPlacement replication placement
     * @return modified instance
     */
    @JsonIgnore
    public DmReplicationInfo withReplicationPlacement(final ReplicationPlacement replicationPlacement) {
        // settings must be non-null here because it is dereferenced; a null settings throws
        // NullPointerException. The new settings object is whatever
        // DmReplicationSettings.withReplicationPlacement returns.
        return new DmReplicationInfo(id,
                owner,
                settings.withReplicationPlacement(replicationPlacement),
                lastUpdated,
                sourceLocation,
                destinationLocation,
                state);
    }
}
