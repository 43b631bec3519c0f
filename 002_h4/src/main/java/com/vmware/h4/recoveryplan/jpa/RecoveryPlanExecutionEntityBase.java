/*
 * A JPA mapped superclass: it has no table of its own, and each entity class that extends it gets
 * these fields as columns of its own table. Because @Id sits on a field, JPA reads and writes the
 * fields directly and does not call the getters and setters. An object comes either from the
 * all-arguments constructor or, when JPA loads a row, from the no-argument constructor with the
 * fields filled in afterwards. toString prints every field, version included.
 */
package com.vmware.h4.recoveryplan.jpa;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * One run of a recovery plan: the plan's details at the time of the run, the operation, its start and end, its result and error.
 */
@MappedSuperclass
public abstract class RecoveryPlanExecutionEntityBase {

    /**
     * Optimistic lock counter kept by JPA. The constructor does not set it.
     */
    @Version
    protected Long version;

    /**
     * Native uuid column with no generator; the caller supplies the id.
     */
    @Id
    @Column(columnDefinition = "uuid")
    protected UUID id;

    protected String planName;

    /**
     * columnDefinition is written verbatim into generated DDL, so this column is unbounded TEXT
     * instead of the 255-character default that the plain string fields get.
     */
    @Column(columnDefinition = "TEXT")
    protected String planDescription;

    protected String planType;

    protected String planOwner;

    protected Date execStart;

    /**
     * Null while the run is in progress; finished runs have it set.
     */
    protected Date execEnd;

    /**
     * The constant's name is stored. Reordering RecoveryPlanOperation leaves existing rows
     * readable, but renaming a constant makes rows that hold the old name fail to load.
     */
    @Enumerated(EnumType.STRING)
    protected RecoveryPlanOperation operation;

    protected String result;

    /**
     * The failure of the run as JSON, null when there is none.
     */
    @Column(columnDefinition = "TEXT")
    protected String error;

    /**
     * JPA needs this constructor to instantiate loaded rows; every field, version included, starts
     * as null.
     */
    public RecoveryPlanExecutionEntityBase() {
    }

    /**
     * Sets every field except version, which stays null until the provider first persists the
     * entity and fills it in.
     */
    public RecoveryPlanExecutionEntityBase(
            UUID id,
            String planName,
            String planDescription,
            String planType,
            String planOwner,
            Date execStart,
            Date execEnd,
            RecoveryPlanOperation operation,
            String result,
            String error) {
        this.id = id;
        this.planName = planName;
        this.planDescription = planDescription;
        this.planType = planType;
        this.planOwner = planOwner;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.operation = operation;
        this.result = result;
        this.error = error;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * The provider compares this value against the row on update; a stale value makes the flush
     * fail with an optimistic lock exception.
     */
    public void setVersion(Long version) {
        this.version = version;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public void setPlanDescription(String planDescription) {
        this.planDescription = planDescription;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getPlanOwner() {
        return planOwner;
    }

    public void setPlanOwner(String planOwner) {
        this.planOwner = planOwner;
    }

    public Date getExecStart() {
        return execStart;
    }

    public void setExecStart(Date execStart) {
        this.execStart = execStart;
    }

    public Date getExecEnd() {
        return execEnd;
    }

    public void setExecEnd(Date execEnd) {
        this.execEnd = execEnd;
    }

    public RecoveryPlanOperation getOperation() {
        return operation;
    }

    public void setOperation(RecoveryPlanOperation operation) {
        this.operation = operation;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // planDescription and error are TEXT columns without a length limit, so this string, and
        // any log line built from it, can be long.
        return "RecoveryPlanExecutionEntityBase{" +
                "version=" + version +
                ", id=" + id +
                ", planName='" + planName + '\'' +
                ", planDescription='" + planDescription + '\'' +
                ", planType='" + planType + '\'' +
                ", planOwner='" + planOwner + '\'' +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", operation=" + operation +
                ", result='" + result + '\'' +
                ", error='" + error + '\'' +
                '}';
    }
}
