/*
 * Carries one immutable summary record: six public final fields set once by the constructor, with
 * value equality over all six, so instances built from the same values compare equal and hash
 * alike and can serve as set members or map keys.
 */
package com.vmware.h4.cloud.model;

import java.util.Objects;

public class ActivitySummaryDetails {
    public final String id;
    public final String sourceOrg;
    public final String destinationOrg;
    public final String managerReplicationId;
    public final long startTime;
    public final boolean isActive;

    public ActivitySummaryDetails(String id, String sourceOrg, String destinationOrg, String managerReplicationId, long startTime, boolean isActive) {
        this.id = id;
        this.sourceOrg = sourceOrg;
        this.destinationOrg = destinationOrg;
        this.managerReplicationId = managerReplicationId;
        this.startTime = startTime;
        this.isActive = isActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain ActivitySummaryDetails, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        ActivitySummaryDetails that = (ActivitySummaryDetails) o;
        // Primitives are compared with ==, and strings go through Objects.equals, so null on both
        // sides counts as equal.
        return startTime == that.startTime &&
                isActive == that.isActive &&
                Objects.equals(id, that.id) &&
                Objects.equals(sourceOrg, that.sourceOrg) &&
                Objects.equals(destinationOrg, that.destinationOrg) &&
                Objects.equals(managerReplicationId, that.managerReplicationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sourceOrg, destinationOrg, managerReplicationId, startTime, isActive);
    }

    @Override
    public String toString() {
        return "ActivitySummaryDetails{" +
                "id='" + id + '\'' +
                ", sourceOrg='" + sourceOrg + '\'' +
                ", destinationOrg='" + destinationOrg + '\'' +
                ", managerReplicationId='" + managerReplicationId + '\'' +
                ", startTime=" + startTime +
                ", isActive=" + isActive +
                '}';
    }
}
