/*
 * Embeddable value describing the workflow behind a task, stored as columns of the owning task
 * row. It converts to and from the WorkflowInfo domain object field by field, so both forms carry
 * the same five values.
 */
package com.vmware.h4.common.job.jpa;

import com.vmware.h4.jobengine.WorkflowInfo;

import javax.persistence.Embeddable;

@Embeddable
public class WorkflowInfoEntity {

    public WorkflowInfoEntity() {
    }

    /**
     * This constructor always sets isPrivate to false.
     */
    public WorkflowInfoEntity(String type, String resourceType, String resourceId, String resourceName) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.isPrivate = false;
        this.resourceName = resourceName;
    }

    public WorkflowInfoEntity(String type, String resourceType, String resourceId, boolean isPrivate, String resourceName) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.isPrivate = isPrivate;
        this.resourceName = resourceName;
    }

    public String getType() {
        return type;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * resourceName is the only field with a setter; the repository's updateWorkflowResourceName
     * changes it in bulk as well.
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public String toString() {
        return "WorkflowInfoEntity{" +
                "type='" + type + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", isPrivate=" + isPrivate +
                '}';
    }

    public WorkflowInfo toWorkflowInfo() {
        return new WorkflowInfo(this.type, this.resourceType, this.resourceId, this.isPrivate, this.resourceName);
    }

    /**
     * Reads WorkflowInfo's public fields directly; a null argument throws NullPointerException.
     */
    public static WorkflowInfoEntity fromWorkflowInfo(WorkflowInfo workflowInfo) {
        return new WorkflowInfoEntity(workflowInfo.type, workflowInfo.resourceType, workflowInfo.resourceId, workflowInfo.isPrivate, workflowInfo.resourceName);
    }

    private String type;
    private String resourceType;
    private String resourceId;
    /**
     * Compared directly in findAllByReplicationIds, so tasks are found only when this flag equals
     * the one requested.
     */
    private boolean isPrivate;
    private String resourceName;

}
