package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class TaskData extends com.vmware.h4.common.telemetry.model.TaskData {
    public final String actualTaskOwner;

    /**
     * Passes the first twelve arguments to the parent constructor, then keeps actualTaskOwner as
     * given.
     */
    public TaskData(String taskId, String taskType, String resourceType, String resourceId, long startTime, long endTime,
            String taskResult, String taskOwner, boolean isAdmin, String buildVersion, String taskError, String replicationType, 
            String actualTaskOwner) {
                super(taskId, taskType, resourceType, resourceId, startTime, endTime, taskResult, taskOwner, isAdmin, buildVersion,
                        taskError, replicationType);
        this.actualTaskOwner = actualTaskOwner;
    }

    @Override
    public TaskData sanitize(TelemetryHelper telemetryHelper) {
        return new TaskData(telemetryHelper.obfuscateUuid(this.taskId), this.taskType, this.resourceType, 
                    telemetryHelper.obfuscateUuid(this.resourceId), this.startTime, this.endTime, this.taskResult, 
                    telemetryHelper.obfuscateName(this.taskOwner), this.isAdmin, this.buildVersion, this.taskError, this.replicationType, 
                    this.actualTaskOwner);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check runs before super.equals, so a plain parent TaskData compared with this
        // subclass is rejected here whatever the parent's own equals would say.
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited fields are compared by the parent; only actualTaskOwner is left for this
        // method.
        if (!super.equals(o)) return false;
        TaskData taskData = (TaskData) o;
        return Objects.equals(actualTaskOwner, taskData.actualTaskOwner);
    }

    @Override
    public int hashCode() {
        // Folds the parent's hash together with actualTaskOwner, so records equal under equals
        // hash alike as long as the parent's equals and hashCode agree.
        return Objects.hash(super.hashCode(), actualTaskOwner);
    }

    @Override
    public String toString() {
        // Reads the inherited fields directly rather than calling super.toString, so a field added
        // to the parent must also be added here to show up.
        return "TaskData{" +
                "actualTaskOwner='" + actualTaskOwner + '\'' +
                ", taskId='" + taskId + '\'' +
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
                ", replicationType='" + replicationType + '\'' +
                '}';
    }
}
