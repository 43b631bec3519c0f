/*
 * JPA entity for the rp_replication_recovery table: the result of recovering one replication
 * during a step execution. The base class holds the replication id, owner, VM name, recovery
 * state, source site, timing, result, error and warnings. Each record hangs off a required step
 * execution record.
 */
package com.vmware.h4.manager.model;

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
public class ManagerRecoveryPlanReplicationRecoveryEntity extends RecoveryPlanReplicationRecoveryEntityBase {

    /**
     * Non-null foreign key. The step record's recoveryExecutions collection is mapped by this
     * field, so deleting that step removes these rows.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_rp_execution_step"), nullable = false)
    private ManagerRecoveryPlanExecutionStepEntity stepExec;

    public ManagerRecoveryPlanReplicationRecoveryEntity() {
        // Empty constructor needed for JPA
    }

    /**
     * The arguments reach the base constructor in a different order: owner follows id, and
     * replicationId and vmName move to the end. Changing either signature therefore needs care to
     * keep values in the right fields.
     */
    public ManagerRecoveryPlanReplicationRecoveryEntity(UUID id, String replicationId, String owner, String vmName,
                                                        String recoveryState, String sourceSite, Date execStart, Date execEnd, String result, String error, String warnings,
                                                        ManagerRecoveryPlanExecutionStepEntity stepExec) {
        super(id, owner, recoveryState, sourceSite, execStart, execEnd, result, error, warnings, replicationId, vmName);
        this.stepExec = stepExec;
    }

    public ManagerRecoveryPlanExecutionStepEntity getStepExec() {
        return stepExec;
    }

    public void setStepExec(ManagerRecoveryPlanExecutionStepEntity stepExec) {
        this.stepExec = stepExec;
    }

    /**
     * Includes the full step record text, which prints only a count of its recovery records and so
     * ends the chain.
     */
    @Override
    public String toString() {
        return "ManagerRecoveryPlanReplicationRecoveryEntity{"
                + "version=" + version
                + ", id='" + id + '\''
                + ", replicationId='" + replicationId + '\''
                + ", owner='" + owner + '\''
                + ", vmName='" + vmName + '\''
                + ", recoveryState='" + recoveryState + '\''
                + ", sourceSite='" + sourceSite + '\''
                + ", execStart=" + execStart
                + ", execEnd=" + execEnd
                + ", result='" + result + '\''
                + ", error='" + error + '\''
                + ", warnings='" + warnings + '\''
                + ", stepExec=" + stepExec
                + '}';
    }
}
