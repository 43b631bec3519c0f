package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * RPO Violation period.
 * Timestamps are in milliseconds.
 */
@Since("4.4")
public class RpoViolationPeriodInfo {
    /**
     * Replication ID. Replication is the unique entity of peer protected objects pairs.
     */
    public final String replicationId;

    /**
     * Start time for a violation. Start time is inclusive.
     */
    public final long startTime;

    /**
     * End time for a violation. Does not apply for ongoing violations i.e. 0.
     */
    public final long endTime;

    /**
     * Constructs {@link RpoViolationPeriodInfo}
     *
     * @param replicationId The Replication ID
     * @param startTime Start time.
     * @param endTime End time.
     */
    @JsonCreator
    public RpoViolationPeriodInfo(
            @JsonProperty("replicationId") String replicationId,
            @JsonProperty("startTime") long startTime,
            @JsonProperty("endTime") long endTime) {
        this.replicationId = replicationId;
        this.startTime = startTime;
        // Stored as given. An endTime of 0 marks an ongoing violation, and nothing checks that
        // endTime is not before startTime.
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RpoViolationPeriodInfo that = (RpoViolationPeriodInfo) o;
        // All three fields must match. Two ongoing violations with the same replicationId and
        // startTime both carry endTime 0, so they are equal.
        return startTime == that.startTime &&
                endTime == that.endTime &&
                Objects.equals(replicationId, that.replicationId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return Objects.hash(replicationId, startTime, endTime);
    }

    @Override
    public String toString() {
        return "RpoViolationPeriodInfo{" +
                "replicationId='" + replicationId + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
