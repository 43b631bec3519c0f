/*
 * Value object that pairs a Replicator service instance id with its counts of incoming and
 * outgoing site pairings. Jackson builds it from JSON, and it is compared by value.
 */
package com.vmware.h4.manager.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class ReplicatorStats {

    public final UUID replicatorId;

    public final int incomingCount;

    public final int outgoingCount;

    /**
     * Ctor.
     *
     * @param replicatorId
     *    the Id of the Replicator Service instance for which the counts are reported
     * @param incomingCount
     *    the number of incoming site pairings
     * @param outgoingCount
     *    the number of outgoing site pairings
     */
    @JsonCreator
    public ReplicatorStats(
        @JsonProperty("replicatorId") UUID replicatorId,
        @JsonProperty("incomingCount") int incomingCount,
        @JsonProperty("outgoingCount") int outgoingCount) {

        // Counts are stored as given; nothing here checks that they are non-negative or that
        // replicatorId is non-null.
        this.replicatorId = replicatorId;
        this.incomingCount = incomingCount;
        this.outgoingCount = outgoingCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of getClass, an instance of a subclass is never equal to this type, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicatorStats that = (ReplicatorStats) o;
        // The ints are compared first with ==, and only then the UUID with Objects.equals, which
        // accepts nulls.
        return incomingCount == that.incomingCount &&
            outgoingCount == that.outgoingCount &&
            Objects.equals(replicatorId, that.replicatorId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(replicatorId, incomingCount, outgoingCount);
    }

    @Override
    public String toString() {
        return "ReplicationCounts{" +
            "replicatorId=" + replicatorId +
            ", incomingCount=" + incomingCount +
            ", outgoingCount=" + outgoingCount +
            '}';
    }

}
