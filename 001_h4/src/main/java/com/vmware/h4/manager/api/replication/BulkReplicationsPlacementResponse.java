/*
 * Returns replication placements keyed by string in one bulk response. Jackson builds it through
 * the annotated constructor, and value equality and hashing come from the placements map.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Map;
import java.util.Objects;

@Since("4.6")
public class BulkReplicationsPlacementResponse {
    public final Map<String, ReplicationPlacement> placements;

    @JsonCreator
    public BulkReplicationsPlacementResponse(@JsonProperty("placements") Map<String, ReplicationPlacement> placements) {
        this.placements = placements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BulkReplicationsPlacementResponse that = (BulkReplicationsPlacementResponse) o;
        // Map equality ignores iteration order, so two responses are equal when they hold the same
        // keys mapped to equal placements; a null map only equals another null map.
        return Objects.equals(placements, that.placements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(placements);
    }

    @Override
    public String toString() {
        return "BulkReplicationsPlacementResponse{" +
                "placements=" + placements +
                '}';
    }
}
