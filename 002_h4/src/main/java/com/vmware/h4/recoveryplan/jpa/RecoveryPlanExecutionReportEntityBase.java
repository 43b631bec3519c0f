/*
 * Maps the columns for the report of one plan execution as a mapped superclass that concrete
 * report entities extend. A report row stores the start and end times, operation and result as
 * plain strings, the report body as JSON text in a json column, and a version label for that body.
 * RecoveryPlanExecutionReportRepository inserts rows through a native statement that casts the
 * body to json, reads the body back as text, and deletes rows by end time.
 */
package com.vmware.h4.recoveryplan.jpa;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Recovery Plan execution report jpa entity wrapper.
 */
@MappedSuperclass
public class RecoveryPlanExecutionReportEntityBase {

    /**
     * Assigned by the caller; there is no generated-value strategy, and the column uses the
     * database's uuid type.
     */
    @Id
    @Column(columnDefinition = "uuid")
    protected UUID id;
    protected Date execStart;
    protected Date execEnd;
    /**
     * A free-form string, not an enum, so any value is stored as given.
     */
    protected String operation;
    protected String result;

    /**
     * Declared as json while held as a String; the repository's native insert therefore passes the
     * text through an explicit cast(... as json).
     */
    @Column(columnDefinition = "json")
    protected String report;
    /**
     * Travels alongside the report text so readers can tell which layout the JSON body uses.
     */
    protected String reportVersion;

    public RecoveryPlanExecutionReportEntityBase() {
    }

    /**
     * Sets every mapped field.
     */
    public RecoveryPlanExecutionReportEntityBase(
            UUID id,
            Date execStart,
            Date execEnd,
            String operation,
            String result,
            String report,
            String reportVersion) {
        this.id = id;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.operation = operation;
        this.result = result;
        this.report = report;
        this.reportVersion = reportVersion;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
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

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public String getReportVersion() {
        return reportVersion;
    }

    public void setReportVersion(String reportVersion) {
        this.reportVersion = reportVersion;
    }

    @Override
    public String toString() {
        return "RecoveryPlanExecutionReportEntity{" +
                "id=" + id +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", operation=" + operation +
                ", result='" + result + '\'' +
                ", report='" + report + '\'' +
                ", reportVersion='" + reportVersion + '\'' +
                '}';
    }

}
