/*
 * Immutable JSON filter made of three string sets. The constructor turns every null set into an
 * immutable empty set, so after construction no field is null, and equals, hashCode and toString
 * need no null handling.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Selects the replications of a state summary. An absent set is read as empty; empty owners means
 * the caller's own replications.
 */
@ApiModel(description = "Selects the replications to summarize by source site, destination site and owner.")
public class ReplicationsStateSummaryRequest {

    /**
     * A set passed in is stored as is, not copied, so later changes by the caller show through.
     */
    @ApiModelProperty(value = "Source sites of the replications.", example = "[\"site1\"]")
    public final Set<String> sourceSites;

    @ApiModelProperty(value = "Destination sites of the replications.", example = "[\"site2\"]")
    public final Set<String> destinationSites;

    @ApiModelProperty(value = "Owners of the replications. Only administrators may name other owners.",
                      example = "[\"org1\"]")
    public final Set<String> owners;

    @JsonCreator
    public ReplicationsStateSummaryRequest(@JsonProperty("sourceSites") Set<String> sourceSites,
                                           @JsonProperty("destinationSites") Set<String> destinationSites,
                                           @JsonProperty("owners") Set<String> owners) {
        // Example: JSON {"sourceSites": null} and JSON without sourceSites both give an empty set
        // here, so the two requests compare equal.
        this.sourceSites = sourceSites != null ? sourceSites : Collections.emptySet();
        this.destinationSites = destinationSites != null ? destinationSites : Collections.emptySet();
        // Collections.emptySet throws UnsupportedOperationException on add, so a defaulted set
        // cannot be filled in afterwards.
        this.owners = owners != null ? owners : Collections.emptySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationsStateSummaryRequest that = (ReplicationsStateSummaryRequest) o;
        // Set equality ignores order: ["a","b"] equals ["b","a"].
        return Objects.equals(sourceSites, that.sourceSites) && Objects.equals(destinationSites, that.destinationSites)
                && Objects.equals(owners, that.owners);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceSites, destinationSites, owners);
    }

    @Override
    public String toString() {
        // Defaulted sets print as [].
        return "ReplicationsStateSummaryRequest{sourceSites=" + sourceSites + ", destinationSites=" + destinationSites
                + ", owners=" + owners + '}';
    }
}
