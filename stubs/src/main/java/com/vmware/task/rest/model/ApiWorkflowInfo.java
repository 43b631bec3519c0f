// Stand-in for the task library's ApiWorkflowInfo: what a task works on, as sent over REST.
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ApiWorkflowInfo {

    public static final ApiWorkflowInfo UNKNOWN = new ApiWorkflowInfo("unknown", "unknown", null, null);

    public final String type;
    public final String resourceType;
    public final String resourceId;
    public final String resourceName;

    @JsonCreator
    public ApiWorkflowInfo(@JsonProperty("type") String type,
                           @JsonProperty("resourceType") String resourceType,
                           @JsonProperty("resourceId") String resourceId,
                           @JsonProperty("resourceName") String resourceName) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApiWorkflowInfo that = (ApiWorkflowInfo) o;
        return Objects.equals(type, that.type) && Objects.equals(resourceType, that.resourceType)
                && Objects.equals(resourceId, that.resourceId) && Objects.equals(resourceName, that.resourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, resourceType, resourceId, resourceName);
    }

    @Override
    public String toString() {
        return "ApiWorkflowInfo{type='" + type + "', resourceType='" + resourceType + "', resourceId='" + resourceId
                + "', resourceName='" + resourceName + "'}";
    }
}
