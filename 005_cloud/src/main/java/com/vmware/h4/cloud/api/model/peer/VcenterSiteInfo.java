/*
 * Describes a site in an immutable record: a name, a description, an owner and a map of
 * OnPremReplicator values keyed by string, built from JSON through the annotated constructor.
 * Equality and hashing cover all four fields, so two records match only when their replicator maps
 * hold equal entries, compared through OnPremReplicator.equals regardless of map order.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

public class VcenterSiteInfo {
    public final String site;

    public final String description;

    public final String owner;

    /**
     * The map is stored as passed, not copied, and hashCode reads it on each call, so it must not
     * change while the record sits in a hash-based collection.
     */
    public final Map<String, OnPremReplicator> replicators;

    @JsonCreator
    public VcenterSiteInfo(@JsonProperty("site") final String site,
                           @JsonProperty("description") final String description,
                           @JsonProperty("owner") final String owner,
                           @JsonProperty("replicators") final Map<String, OnPremReplicator> replicators) {
        this.site = site;
        this.description = description;
        this.owner = owner;
        this.replicators = replicators;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final VcenterSiteInfo that = (VcenterSiteInfo) o;
        return Objects.equals(site, that.site) &&
               Objects.equals(description, that.description) &&
               Objects.equals(owner, that.owner) &&
               Objects.equals(replicators, that.replicators);
    }

    @Override
    public int hashCode() {
        return Objects.hash(site, description, owner, replicators);
    }

    @Override
    public String toString() {
        // StringJoiner adds the class name prefix and closing bracket, e.g.
        // VcenterSiteInfo[site='a', description='b', owner='c', replicators={}] for an empty map.
        return new StringJoiner(", ", VcenterSiteInfo.class.getSimpleName() + "[", "]")
                .add("site='" + site + "'")
                .add("description='" + description + "'")
                .add("owner='" + owner + "'")
                .add("replicators=" + replicators)
                .toString();
    }
}
