/*
 * Names a set of replication ids for a bulk operation, and Jackson builds it through the annotated
 * constructor. It is also the parent of the schedule request, whose equality builds on this one's.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class BulkReplicationsRequest {
    /**
     * Because this is a Set, duplicate ids in the JSON array collapse to one entry, and the
     * reference is stored as passed.
     */
    public final Set<String> replicationIds;

    @JsonCreator
    public BulkReplicationsRequest(@JsonProperty("replicationIds") Set<String> replicationIds) {
        this.replicationIds = replicationIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BulkReplicationsRequest that = (BulkReplicationsRequest) o;
        return Objects.equals(replicationIds, that.replicationIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(replicationIds);
    }

    @Override
    public String toString() {
        return "BulkReplicationsRequest{" +
                "replicationIds=" + replicationIds +
                '}';
    }
}
