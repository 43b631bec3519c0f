/*
 * Records one task's lifecycle for telemetry: its id, type, target resource, start and end times,
 * result, owner and admin flag, build version, error and replication type. All twelve fields are
 * final and come straight from the constructor, with nothing generated. Two objects built from the
 * same arguments are therefore equal and hash alike, unlike ApiData, which stamps its own id and
 * time. getModelId returns taskId as the key.
 */
package com.vmware.h4.common.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

public class TaskData implements TelemetryData {
    public final String taskId;
    public final String taskType;
    public final String resourceType;
    public final String resourceId;
    /**
     * startTime and endTime are stored as given. Nothing checks that endTime is not before
     * startTime, and the caller decides their unit.
     */
    public final long startTime;
    public final long endTime;
    /**
     * taskResult and taskError are independent strings, and the class does not tie any particular
     * result to the presence of an error.
     */
    public final String taskResult;
    public final String taskOwner;
    public final boolean isAdmin;
    public final String buildVersion;
    public final String taskError;
    public final String replicationType;

    /**
     * Nine of the twelve parameters are String, so positional callers must keep this order.
     * Passing a taskType where resourceType belongs compiles and produces a wrong but valid
     * object.
     */
    public TaskData(String taskId,
                    String taskType,
                    String resourceType,
                    String resourceId,
                    long startTime,
                    long endTime,
                    String taskResult,
                    String taskOwner,
                    boolean isAdmin,
                    String buildVersion,
                    String taskError,
                    String replicationType) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.taskResult = taskResult;
        this.taskOwner = taskOwner;
        this.isAdmin = isAdmin;
        this.buildVersion = buildVersion;
        this.taskError = taskError;
        this.replicationType = replicationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskData taskData = (TaskData) o;
        // Primitives are compared with == and strings with Objects.equals, so nulls match nulls.
        // For example, two TaskData built from identical arguments, both with taskError null, are
        // equal.
        return startTime == taskData.startTime &&
                endTime == taskData.endTime &&
                isAdmin == taskData.isAdmin &&
                Objects.equals(taskId, taskData.taskId) &&
                Objects.equals(taskType, taskData.taskType) &&
                Objects.equals(resourceType, taskData.resourceType) &&
                Objects.equals(resourceId, taskData.resourceId) &&
                Objects.equals(taskResult, taskData.taskResult) &&
                Objects.equals(taskOwner, taskData.taskOwner) &&
                Objects.equals(buildVersion, taskData.buildVersion) &&
                Objects.equals(taskError, taskData.taskError) &&
                Objects.equals(replicationType, taskData.replicationType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twelve fields that equals compares, so equal objects give equal hash
        // codes.
        return Objects.hash(taskId,
                            taskType,
                            resourceType,
                            resourceId,
                            startTime,
                            endTime,
                            taskResult,
                            taskOwner,
                            isAdmin,
                            buildVersion,
                            taskError,
                            replicationType);
    }

    @Override
    public String toString() {
        // taskOwner and taskError appear verbatim, so any text built from this string carries
        // whatever those fields hold.
        return "TaskData{" +
                "taskId='" + taskId + '\'' +
                ", taskType='" + taskType + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", taskResult='" + taskResult + '\'' +
                ", taskOwner='" + taskOwner + '\'' +
                ", isAdmin=" + isAdmin +
                ", buildVersion=" + buildVersion +
                ", taskError=" + taskError +
                ", replicationType=" + replicationType +
                '}';
    }

    @Override
    public String getModelId() {
        // The key is whatever taskId the caller passed, including null.
        return taskId;
    }
}
