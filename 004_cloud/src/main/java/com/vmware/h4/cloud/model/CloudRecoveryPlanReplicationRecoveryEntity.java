/*
 * Records the recovery of one replicated VM within an executed plan step, in table
 * rp_replication_recovery. The base class holds the VM-level data (replication id, owner, VM name,
 * state, source site, timing, result, error, warnings); this class adds the enclosing vApp's
 * replication id and name, plus the required link to the step.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanReplicationRecoveryEntityBase;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "rp_replication_recovery")
@Access(AccessType.FIELD)
public class CloudRecoveryPlanReplicationRecoveryEntity extends RecoveryPlanReplicationRecoveryEntityBase {

    /** Id of the vApp replication the recovered VM belongs to. */
    private String vappReplicationId;

    /**
     * Stored next to vappReplicationId; both are plain string columns with no relation to a vApp
     * entity.
     */
    private String vappName;

    /**
     * Owning side of the step-to-recoveries relation that the step's recoveryExecutions list is
     * mapped by; the non-null join column requires a step before saving.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_rp_execution_step"), nullable = false)
    private CloudRecoveryPlanExecutionStepEntity stepExec;

    public CloudRecoveryPlanReplicationRecoveryEntity() {
        // empty
    }

    public CloudRecoveryPlanReplicationRecoveryEntity(UUID id, String vmReplicationId, String vappReplicationId,
                                                      String owner, String vmName, String vappName, String recoveryState,
                                                      String sourceSite, Date execStart, Date execEnd,
                                                      String result, String error, String warnings,
                                                      CloudRecoveryPlanExecutionStepEntity stepExec) {
        // The base constructor expects vmReplicationId and vmName last, after warnings, while this
        // constructor takes them near the front; swapping two same-typed String arguments here
        // would compile and silently store wrong values.
        super(id, owner, recoveryState, sourceSite, execStart, execEnd, result, error, warnings,
              vmReplicationId, vmName);
        this.vappReplicationId = vappReplicationId;
        this.vappName = vappName;
        this.stepExec = stepExec;
    }

    public String getVappReplicationId() {
        return vappReplicationId;
    }

    public void setVappReplicationId(String vappReplicationId) {
        this.vappReplicationId = vappReplicationId;
    }

    public String getVappName() {
        return vappName;
    }

    public void setVappName(String vappName) {
        this.vappName = vappName;
    }

    public CloudRecoveryPlanExecutionStepEntity getStepExec() {
        return stepExec;
    }

    public void setStepExec(CloudRecoveryPlanExecutionStepEntity stepExec) {
        this.stepExec = stepExec;
    }

    @Override
    public String toString() {
        // Prints stepExec in full, and the step's toString prints only a count of its recoveries,
        // so the output does not loop back here.
        return "CloudRecoveryPlanReplicationRecoveryEntity{" +
                "version=" + version +
                ", id='" + id + '\'' +
                ", replicationId='" + replicationId + '\'' +
                ", vappReplicationId='" + vappReplicationId + '\'' +
                ", owner='" + owner + '\'' +
                ", vmName='" + vmName + '\'' +
                ", vappName='" + vappName + '\'' +
                ", recoveryState='" + recoveryState + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", result='" + result + '\'' +
                ", error='" + error + '\'' +
                ", warnings='" + warnings + '\'' +
                ", stepExec=" + stepExec +
                '}';
    }
}
