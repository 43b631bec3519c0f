/*
 * JPA entity for the rp_execution_step table: the record of one step within a plan execution. The
 * step id, sequence, name, delay, prompt and timing fields are kept in the base class. Each record
 * belongs to a required execution and owns the replication recovery records made while the step
 * ran, which are deleted along with it.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionStepEntityBase;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "rp_execution_step")
@Access(AccessType.FIELD)
public class ManagerRecoveryPlanExecutionStepEntity extends RecoveryPlanExecutionStepEntityBase {

    /**
     * Required link to the execution. The execution's steps collection is mapped by this field and
     * ordered by execSeq.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_rp_execution"), nullable = false)
    private ManagerRecoveryPlanExecutionEntity planExec;

    /**
     * Deleting this step record deletes its recovery records, but those records are saved on their
     * own and link back through their stepExec field.
     */
    @OneToMany(mappedBy = "stepExec", cascade = CascadeType.REMOVE)
    private List<ManagerRecoveryPlanReplicationRecoveryEntity> recoveryExecutions;

    public ManagerRecoveryPlanExecutionStepEntity() {
        // Empty constructor needed for JPA
    }

    /**
     * recoveryExecutions is left null on a new instance, and planExec is the last argument here,
     * unlike in the base constructor.
     */
    public ManagerRecoveryPlanExecutionStepEntity(UUID id, UUID stepId, int execSeq, String stepName, long stepDelay,
                                                  String prompt, Date promptTime, Date execStart, Date execEnd, boolean isSkipped, String result, ManagerRecoveryPlanExecutionEntity planExec) {
        super(id, stepId, execSeq, stepName, stepDelay, prompt, promptTime, execStart, execEnd, isSkipped, result);
        this.planExec = planExec;
    }

    public ManagerRecoveryPlanExecutionEntity getPlanExec() {
        return planExec;
    }

    public void setPlanExec(ManagerRecoveryPlanExecutionEntity planExec) {
        this.planExec = planExec;
    }

    public List<ManagerRecoveryPlanReplicationRecoveryEntity> getRecoveryExecutions() {
        return recoveryExecutions;
    }

    public void setRecoveryExecutions(List<ManagerRecoveryPlanReplicationRecoveryEntity> recoveryExecutions) {
        this.recoveryExecutions = recoveryExecutions;
    }

    /**
     * Prints only the number of recovery records, or null when the list is unset. This means the
     * recovery record's own toString, which prints this step, does not recurse back here.
     */
    @Override
    public String toString() {
        return "RecoveryPlanExecutionStepEntity{"
                + "version=" + version
                + ", id=" + id
                + ", stepId=" + stepId
                + ", execSeq=" + execSeq
                + ", stepName='" + stepName + '\''
                + ", stepDelay=" + stepDelay
                + ", prompt='" + prompt + '\''
                + ", promptTime=" + promptTime
                + ", execStart=" + execStart
                + ", execEnd=" + execEnd
                + ", isSkipped=" + isSkipped
                + ", result='" + result + '\''
                + ", count(recoveryExecutions)=" + (recoveryExecutions == null ? null : recoveryExecutions.size())
                + '}';
    }
}
