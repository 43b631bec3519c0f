/*
 * JPA entity for the recoverystep table: one ordered step of a recovery plan. The base class holds
 * the sequence, name, delay, prompt, state and recovered flag. The step belongs to a required plan
 * and fully owns its links to replications.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepEntityBase;

import java.util.Set;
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
import javax.persistence.UniqueConstraint;

/**
 * A step name must be unique within its plan, though different plans may reuse the same name.
 */
@Entity
@Table(name = "recoverystep",
        uniqueConstraints = @UniqueConstraint(name = "uk_recoverystep_recovery_plan_id_name",
                columnNames = {"recovery_plan_id", "name"}))
@Access(AccessType.FIELD)
public class ManagerRecoveryStepEntity extends RecoveryStepEntityBase {

    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoveryplan"), nullable = false)
    private ManagerRecoveryPlanEntity recoveryPlan;

    // Cascade ALL with orphan removal: links are saved with the step, and a link removed from this
    // set is deleted on flush. All links are also deleted when the step is deleted.
    @OneToMany(mappedBy = "recoveryStep", orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<RecoveryStepReplicationEntity> replicationRelations;

    public ManagerRecoveryStepEntity() {
        // Empty constructor needed for JPA
    }

    public ManagerRecoveryStepEntity(UUID id, ManagerRecoveryPlanEntity recoveryPlan, int sequence, String name, long delay, String prompt, RecoveryPlanState state, boolean isRecovered) {
        super(id, sequence, name, delay, prompt, state, isRecovered);
        this.recoveryPlan = recoveryPlan;
    }

    public ManagerRecoveryPlanEntity getRecoveryPlan() {
        return recoveryPlan;
    }

    public void setRecoveryPlan(ManagerRecoveryPlanEntity recoveryPlan) {
        this.recoveryPlan = recoveryPlan;
    }

    public Set<RecoveryStepReplicationEntity> getReplicationRelations() {
        return replicationRelations;
    }

    public void setReplicationRelations(Set<RecoveryStepReplicationEntity> replicationRelations) {
        this.replicationRelations = replicationRelations;
    }

    // Prints the plan id instead of the plan, because the plan's toString prints its steps and
    // would loop back here. recoveryPlan must be non-null, or this throws NullPointerException.
    @Override
    public String toString() {
        return "ManagerRecoveryStepEntity{" +
                "version=" + version +
                ", id=" + id +
                ", sequence=" + sequence +
                ", name='" + name + '\'' +
                ", delay=" + delay +
                ", prompt='" + prompt + '\'' +
                ", isRecovered=" + isRecovered +
                ", state=" + state +
                ", recoveryPlanId=" + recoveryPlan.getId() +
                '}';
    }
}
