/*
 * Adds an applianceType field to the shared task telemetry record. The base class holds the task
 * fields, and this class extends equals, hashCode and toString to include the new field.
 * getModelId keys the record by taskId.
 */
package com.vmware.h4.manager.telemetry.model;

import java.util.Objects;

public class TaskData extends com.vmware.h4.common.telemetry.model.TaskData {
    public final String applianceType;
    /**
     * The parameter order differs from the base constructor: applianceType comes before
     * replicationType here, while replicationType is passed last to super.
     */
    public TaskData(String taskId, String taskType, String resourceType, String resourceId, long startTime,
                    long endTime, String taskResult, String taskOwner, boolean isAdmin, String buildVersion,
                    String taskError, String applianceType, String replicationType) {
        super(taskId, taskType, resourceType, resourceId, startTime, endTime, taskResult, taskOwner, isAdmin,
                buildVersion, taskError, replicationType);
        this.applianceType = applianceType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Runs only after the exact class check, so base equality is tested only between two
        // objects of this class.
        if (!super.equals(o)) return false;
        TaskData taskData = (TaskData) o;
        return Objects.equals(applianceType, taskData.applianceType);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with applianceType, matching what equals compares.
        return Objects.hash(super.hashCode(), applianceType);
    }

    @Override
    public String toString() {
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
                ", buildVersion='" + buildVersion + '\'' +
                ", taskError='" + taskError + '\'' +
                ", applianceType='" + applianceType + '\'' +
                '}';
    }

    /**
     * Keys the task by the inherited taskId.
     */
    public String getModelId() {
        return taskId;
    }
}
