/*
 * Immutable JSON value pairing a network's managed object id with its name, built by Jackson
 * through the annotated constructor. equals and hashCode use both fields, so the same id under a
 * different name counts as a different network.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * A vCenter network that backs one of the edge VM's adapters: its managed object id and its name.
 */
@Since("4.2")
public class EdgeNetwork {
    public final String moId;
    public final String name;

    /**
     * Neither argument is checked; null values are stored, and toString prints them as null.
     */
    @JsonCreator
    public EdgeNetwork(@JsonProperty("moId") String moId,
                       @JsonProperty("name") String name) {
        this.moId = moId;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeNetwork that = (EdgeNetwork) o;
        return Objects.equals(moId, that.moId) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moId, name);
    }

    @Override
    public String toString() {
        return "EdgeNetwork{moId=" + moId + ", name=" + name + "}";
    }
}
