/*
 * Records one run of a recovery plan in table rp_execution and links the run to its plan and to
 * its ordered steps. The common execution fields (name, owner, start and end times, operation,
 * result, error) come from the base class through the constructor; this class adds only the two
 * relations. Each step points back through its planExec field, which owns the foreign key.
 */
package com.vmware.h4.cloud.model;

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
public class CloudRecoveryPlanExecutionEntity extends RecoveryPlanExecutionEntityBase {

    /**
     * nullable = false means an execution row can't be saved without a plan, and the constructor
     * takes the plan so new instances meet this rule.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoveryplan"), nullable = false)
    private RecoveryPlanEntity plan;

    /**
     * mappedBy makes the step side own the join, so adding a step to this list alone stores
     * nothing; removing the execution cascades removal to its steps, and the list loads sorted by
     * the steps' execSeq.
     */
    @OneToMany(mappedBy = "planExec", cascade = CascadeType.REMOVE)
    @OrderBy("execSeq")
    private List<CloudRecoveryPlanExecutionStepEntity> steps;

    public CloudRecoveryPlanExecutionEntity() {}

    public CloudRecoveryPlanExecutionEntity(UUID id, RecoveryPlanEntity plan, String planName, String planDescription,
                                            String planType, String planOwner, Date execStart, Date execEnd,
                                            RecoveryPlanOperation operation, String result,
                                            String error) {
        super(id, planName, planDescription, planType, planOwner, execStart, execEnd, operation, result, error);
        this.plan = plan;
    }

    public RecoveryPlanEntity getPlan() {
        return plan;
    }

    public void setPlan(RecoveryPlanEntity plan) {
        this.plan = plan;
    }

    public List<CloudRecoveryPlanExecutionStepEntity> getSteps() {
        return steps;
    }

    public void setSteps(List<CloudRecoveryPlanExecutionStepEntity> steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        // Steps are left out of the string, and the plan is printed through its own toString under
        // the planId label.
        return "RecoveryPlanExecutionEntity{" +
               "version=" + version +
               ", id=" + id +
               ", planId=" + plan +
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
