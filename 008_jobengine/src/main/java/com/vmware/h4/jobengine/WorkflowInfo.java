/*
 * Describes what a task works on as an immutable value. The shorter constructors delegate to the
 * five-argument one with isPrivate false, and the three-argument one also leaves the name null.
 * Equality and the hash both cover all five fields, so instances with equal values are
 * interchangeable, including as map or set keys.
 */
package com.vmware.h4.jobengine;

import java.util.Objects;

/**
 * What a task works on: the operation type, the kind and id (and optionally name) of the resource,
 * and whether the task is private (hidden from users, events and telemetry).
 */
public class WorkflowInfo {

    /** Used by jobs that do not describe themselves. */
    public static final WorkflowInfo UNKNOWN = new WorkflowInfo("unknown", "unknown", null);

    public final String type;
    public final String resourceType;
    public final String resourceId;
    public final boolean isPrivate;
    public final String resourceName;

    /**
     * A public, unnamed resource; UNKNOWN is built this way.
     */
    public WorkflowInfo(String type, String resourceType, String resourceId) {
        this(type, resourceType, resourceId, false, null);
    }

    public WorkflowInfo(String type, String resourceType, String resourceId, String resourceName) {
        this(type, resourceType, resourceId, false, resourceName);
    }

    /**
     * No checks are made, so any of the strings may be null.
     */
    public WorkflowInfo(String type, String resourceType, String resourceId, boolean isPrivate, String resourceName) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.isPrivate = isPrivate;
        this.resourceName = resourceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means an instance of a subclass never equals a plain WorkflowInfo.
        if (o == null || getClass() != o.getClass()) return false;
        WorkflowInfo that = (WorkflowInfo) o;
        // Objects.equals treats two null fields as equal, so two infos with no name still match.
        return isPrivate == that.isPrivate && Objects.equals(type, that.type)
                && Objects.equals(resourceType, that.resourceType) && Objects.equals(resourceId, that.resourceId)
                && Objects.equals(resourceName, that.resourceName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, keeping the two consistent.
        return Objects.hash(type, resourceType, resourceId, isPrivate, resourceName);
    }

    @Override
    public String toString() {
        return "WorkflowInfo{" +
                "type='" + type + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", isPrivate=" + isPrivate +
                ", resourceName='" + resourceName + '\'' +
                '}';
    }
}
