/*
 * Records one executed step of a recovery plan run in table rp_execution_step. Each step belongs
 * to one execution through planExec, which holds the foreign key that the execution's steps list
 * is mapped by, and the step in turn owns its per-VM recovery records through their stepExec
 * field. The step's own data (sequence, name, delay, prompt, timing, skipped flag, result) comes
 * from the base class through the constructor.
 */
package com.vmware.h4.cloud.model;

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
public class CloudRecoveryPlanExecutionStepEntity extends RecoveryPlanExecutionStepEntityBase {

    /**
     * Owning side of the execution-to-steps relation, so setting this field is what links the step
     * to its execution; the join column is non-null, so it must be set before saving.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_rp_execution"), nullable = false)
    private CloudRecoveryPlanExecutionEntity planExec;

    /**
     * Inverse side: deleting the step cascades deletion to its recovery records, but adding to
     * this list does not save them.
     */
    @OneToMany(mappedBy = "stepExec", cascade = CascadeType.REMOVE)
    private List<CloudRecoveryPlanReplicationRecoveryEntity> recoveryExecutions;

    public CloudRecoveryPlanExecutionStepEntity() {
    }

    public CloudRecoveryPlanExecutionStepEntity(UUID id, UUID stepId, int execSeq, String stepName,
                                                long stepDelay, String prompt, Date promptTime, Date execStart,
                                                Date execEnd, boolean isSkipped, String result,
                                                CloudRecoveryPlanExecutionEntity planExec) {
        super(id, stepId, execSeq, stepName, stepDelay, prompt, promptTime, execStart, execEnd, isSkipped, result);
        this.planExec = planExec;
    }

    public CloudRecoveryPlanExecutionEntity getPlanExec() {
        return planExec;
    }

    public void setPlanExec(CloudRecoveryPlanExecutionEntity planExec) {
        this.planExec = planExec;
    }

    public List<CloudRecoveryPlanReplicationRecoveryEntity> getRecoveryExecutions() {
        return recoveryExecutions;
    }

    public void setRecoveryExecutions(List<CloudRecoveryPlanReplicationRecoveryEntity> recoveryExecutions) {
        this.recoveryExecutions = recoveryExecutions;
    }

    @Override
    public String toString() {
        // Shows only the number of recovery records, counting a null list as zero, and leaves
        // planExec out.
        return "RecoveryPlanExecutionStepEntity{" +
               "version=" + version +
               ", id=" + id +
               ", stepId=" + stepId +
               ", execSeq=" + execSeq +
               ", stepName='" + stepName + '\'' +
               ", stepDelay=" + stepDelay +
               ", prompt='" + prompt + '\'' +
               ", promptTime=" + promptTime +
               ", execStart=" + execStart +
               ", execEnd=" + execEnd +
               ", isSkipped=" + isSkipped +
               ", result='" + result + '\'' +
               ", count(recoveryExecutions)=" + (recoveryExecutions == null ? 0 : recoveryExecutions.size()) +
               '}';
    }
}
