/*
 * Extends the bulk replication id request with a syncTime value. Jackson builds it through the
 * two-argument constructor, which hands the ids to the parent constructor.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;

@Since("4.3")
public class BulkReplicationsScheduleRequest extends BulkReplicationsRequest {
    /**
     * This is a primitive, so it can't be null, and with Jackson's default settings an absent
     * syncTime arrives as 0.
     */
    public final long syncTime;

    @JsonCreator
    public BulkReplicationsScheduleRequest(@JsonProperty("replicationIds") Set<String> replicationIds,
                                           @JsonProperty("syncTime") long syncTime) {
        super(replicationIds);
        this.syncTime = syncTime;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The parent check compares replicationIds. Because both classes test getClass, a plain
        // BulkReplicationsRequest never equals a schedule request in either direction.
        if (!super.equals(o)) {
            return false;
        }

        BulkReplicationsScheduleRequest that = (BulkReplicationsScheduleRequest) o;
        return syncTime == that.syncTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), syncTime);
    }

    @Override
    public String toString() {
        return "BulkReplicationsScheduleRequest{" +
                "replicationIds=" + replicationIds +
                ", syncTime=" + syncTime +
                '}';
    }
}
