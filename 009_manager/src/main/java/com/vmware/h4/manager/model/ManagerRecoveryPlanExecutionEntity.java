/*
 * JPA entity for the rp_execution table, recording one run of a recovery plan. It keeps snapshot
 * copies of the plan's name, description, type and owner alongside the start, end, operation,
 * result and error. It points to the live plan through a required foreign key and owns the
 * per-step execution records, which are deleted with it.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionEntityBase;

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
import javax.persistence.OrderBy;
import javax.persistence.Table;

@Entity
@Table(name = "rp_execution")
@Access(AccessType.FIELD)
public class ManagerRecoveryPlanExecutionEntity extends RecoveryPlanExecutionEntityBase {

    /**
     * Required link to the plan. It must be set before the row is persisted, and the plan's
     * executionEntities collection maps back through this field.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoveryplan"), nullable = false)
    private ManagerRecoveryPlanEntity plan;

    /**
     * Step records are read back ordered by execSeq and removed when this execution is deleted,
     * but they are not saved through it.
     */
    @OneToMany(mappedBy = "planExec", cascade = CascadeType.REMOVE)
    @OrderBy(value = "execSeq")
    private List<ManagerRecoveryPlanExecutionStepEntity> steps;

    public ManagerRecoveryPlanExecutionEntity() {
        // Empty constructor needed for JPA
    }

    /**
     * steps is not set here and stays null on a new instance.
     */
    public ManagerRecoveryPlanExecutionEntity(UUID id, ManagerRecoveryPlanEntity plan, String planName, String planDescription, String planType, String planOwner,
                                              Date execStart, Date execEnd, RecoveryPlanOperation operation, String result, String error) {
        super(id, planName, planDescription, planType, planOwner, execStart, execEnd, operation, result, error);
        this.plan = plan;
    }

    public ManagerRecoveryPlanEntity getPlan() {
        return plan;
    }

    public void setPlan(ManagerRecoveryPlanEntity plan) {
        this.plan = plan;
    }

    public List<ManagerRecoveryPlanExecutionStepEntity> getSteps() {
        return steps;
    }

    public void setSteps(List<ManagerRecoveryPlanExecutionStepEntity> steps) {
        this.steps = steps;
    }

    /**
     * Appends the plan's full toString, which in turn lists the plan's steps, under the planId
     * label.
     */
    @Override
    public String toString() {
        return "RecoveryPlanExecutionEntity{"
                + "version=" + version
                + ", id=" + id
                + ", planId=" + plan
                + ", planName='" + planName + '\''
                + ", planDescription='" + planDescription + '\''
                + ", planType='" + planType + '\''
                + ", planOwner='" + planOwner + '\''
                + ", execStart=" + execStart
                + ", execEnd=" + execEnd
                + ", operation=" + operation
                + ", result='" + result + '\''
                + ", error='" + error + '\''
                + '}';
    }
}
