/*
 * Mapped superclass holding the columns that every stored task shares, so each concrete task
 * entity inherits one set of mappings. Fields are mapped directly, except the id, which is mapped
 * through its getter. State is kept as a plain string, either set directly or taken from a
 * Task.State name, because the repository queries compare it against string literals. Long free
 * text goes into TEXT columns, and a @Version counter gives optimistic locking.
 */
package com.vmware.h4.common.job.jpa;

import com.vmware.h4.jobengine.Task;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * The base class for the storage of Task entities.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class TaskEntityBase {
    /**
     * JPA needs a no-argument constructor to create instances when loading rows.
     */
    public TaskEntityBase() {
    }

    /**
     * Version is not set here; it stays null until the persistence provider assigns it on the
     * first save.
     */
    public TaskEntityBase(UUID id, String username, String state, WorkflowInfoEntity workflowInfoEntity,
                          Date startTime, Date completionTime, String result,
                          String resultType,
                          String warnings, String error) {
        this.id = id;
        this.username = username;
        this.state = state;
        this.workflowInfoEntity = workflowInfoEntity;
        this.startTime = startTime;
        this.completionTime = completionTime;
        this.result = result;
        this.resultType = resultType;
        this.warnings = warnings;
        this.error = error;
    }

    /**
     * The id is mapped through this getter, and the Hibernate uuid-char type stores it as a
     * character string instead of a binary value.
     */
    @Id
    @Type(type="uuid-char")
    @Access(AccessType.PROPERTY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {this.id = id;}

    public String getUsername() {
        return username;
    }

    public String getState() {
        return state;
    }

    public WorkflowInfoEntity getWorkflowInfoEntity() {return workflowInfoEntity;}

    public Date getStartTime() {
        return startTime;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public String getResult() {
        return result;
    }

    public String getWarnings() {return warnings;}

    public String getError() {
        return error;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Stores the enum constant's name, so the column stays a plain string; a null argument throws
     * NullPointerException.
     */
    public void setState(Task.State state) {
        this.state = state.name();
    }

    public void setWorkflowInfoEntity(WorkflowInfoEntity workflowInfoEntity) {this.workflowInfoEntity = workflowInfoEntity;}

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setWarnings(String warnings) {this.warnings = warnings;}

    public void setError(String error) {
        this.error = error;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public String getResultType() {
        return resultType;
    }

    @Override
    public String toString() {
        // Includes the full result, warnings and error text, so the output can be long.
        return "TaskEntityBase{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", state='" + state + '\'' +
                ", workflowInfoEntity=" + workflowInfoEntity +
                ", startTime=" + startTime +
                ", completionTime=" + completionTime +
                ", result='" + result + '\'' +
                ", resultType='" + resultType + '\'' +
                ", warnings='" + warnings + '\'' +
                ", error='" + error + '\'' +
                ", version=" + version +
                '}';
    }

    /**
     * Read and written through getId/setId because of the property access on the getter.
     */
    protected UUID id;
    protected String username;
    protected String state;
    /**
     * Its fields become columns of the task's own table, which is why the repository can use paths
     * such as t.workflowInfoEntity.resourceId.
     */
    @Embedded
    protected WorkflowInfoEntity workflowInfoEntity;
    protected Date startTime;
    protected Date completionTime;
    /**
     * TEXT avoids the default varchar length limit for results that can be large.
     */
    @Column(columnDefinition="TEXT")
    protected String result;
    protected String resultType;
    @Column(columnDefinition="TEXT")
    protected String warnings;
    @Column(columnDefinition="TEXT")
    protected String error;
    /**
     * Incremented by the provider on each entity update; saving an entity whose version is stale
     * fails instead of overwriting a newer row. There is no setter, so only the provider changes
     * it.
     */
    @Version
    protected Long version;
}
