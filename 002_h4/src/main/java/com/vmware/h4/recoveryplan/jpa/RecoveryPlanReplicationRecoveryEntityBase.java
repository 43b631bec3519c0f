package com.vmware.h4.recoveryplan.jpa;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * The recovery of one replication during one step of a recovery plan run: owner, recovery state, source site, start and end, result, error and warnings.
 */
@MappedSuperclass
public abstract class RecoveryPlanReplicationRecoveryEntityBase {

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

    protected String replicationId;

    protected String owner;

    protected String vmName;

    protected String recoveryState;

    protected String sourceSite;

    protected Date execStart;

    /**
     * Null while the recovery is in progress.
     */
    protected Date execEnd;

    protected String result;

    /**
     * The failure as JSON, null when there is none.
     */
    @Column(columnDefinition = "TEXT")
    protected String error;

    /**
     * The warnings as a JSON array, null when there are none.
     */
    @Column(columnDefinition = "TEXT")
    protected String warnings;

    public RecoveryPlanReplicationRecoveryEntityBase() {
    }

    /**
     * Argument order differs from the field order: replicationId and vmName come last.
     */
    public RecoveryPlanReplicationRecoveryEntityBase(
            UUID id,
            String owner,
            String recoveryState,
            String sourceSite,
            Date execStart,
            Date execEnd,
            String result,
            String error,
            String warnings,
            String replicationId,
            String vmName) {
        this.id = id;
        this.owner = owner;
        this.recoveryState = recoveryState;
        this.sourceSite = sourceSite;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.result = result;
        this.error = error;
        this.warnings = warnings;
        this.replicationId = replicationId;
        this.vmName = vmName;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getReplicationId() {
        return replicationId;
    }

    public void setReplicationId(String replicationId) {
        this.replicationId = replicationId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getRecoveryState() {
        return recoveryState;
    }

    public void setRecoveryState(String recoveryState) {
        this.recoveryState = recoveryState;
    }

    public String getSourceSite() {
        return sourceSite;
    }

    public void setSourceSite(String sourceSite) {
        this.sourceSite = sourceSite;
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

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    @Override
    public String toString() {
        return "RecoveryPlanReplicationRecoveryEntityBase{" +
                "version=" + version +
                ", id=" + id +
                ", replicationId='" + replicationId + '\'' +
                ", owner='" + owner + '\'' +
                ", vmName='" + vmName + '\'' +
                ", recoveryState='" + recoveryState + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", result='" + result + '\'' +
                ", error='" + error + '\'' +
                ", warnings='" + warnings + '\'' +
                '}';
    }
}
