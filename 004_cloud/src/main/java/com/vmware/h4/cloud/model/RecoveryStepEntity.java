/*
 * Maps one step of a recovery plan in table "recoverystep", adding the owning plan and the step's
 * links to VM and vApp replications to the fields kept in RecoveryStepEntityBase. This side owns
 * the plan foreign key, which RecoveryPlanEntity.steps maps by "recoveryPlan". The replication
 * links are separate join entities that the step fully owns: they are saved with it and deleted
 * when removed from their sets.
 */
package com.vmware.h4.cloud.model;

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
 * A step name may appear only once within the same plan; "recovery_plan_id" is the join column of
 * the recoveryPlan field.
 */
@Entity
@Table(name = "recoverystep", uniqueConstraints = {
        @UniqueConstraint(name = "uk_recoverystep_recovery_plan_id_name", columnNames = {"recovery_plan_id", "name"})
})
@Access(AccessType.FIELD)
public class RecoveryStepEntity extends RecoveryStepEntityBase {

    // A step cannot be persisted without a plan, because the column is declared non-null.
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoveryplan"), nullable = false)
    private RecoveryPlanEntity recoveryPlan;

    // Removing a link from this set deletes only the join row, not the VM replication it points
    // to.
    @OneToMany(mappedBy = "recoveryStep", orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<RecoveryStepVmReplicationEntity> vmReplicationRelations;

    // Works the same as the VM links above, but for vApp replications.
    @OneToMany(mappedBy = "recoveryStep", orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<RecoveryStepVappReplicationEntity> vappReplicationRelations;

    public RecoveryStepEntity() {
    }

    public RecoveryStepEntity(UUID id,
                              RecoveryPlanEntity recoveryPlan,
                              int sequence,
                              String name,
                              long delay,
                              String prompt,
                              RecoveryPlanState state,
                              boolean isRecovered
    ) {
        // The base keeps sequence, which RecoveryPlanEntity uses to order its steps when loading
        // them.
        super(id, sequence, name, delay, prompt, state, isRecovered);
        this.recoveryPlan = recoveryPlan;
    }

    public RecoveryPlanEntity getRecoveryPlan() {
        return recoveryPlan;
    }

    public void setRecoveryPlan(RecoveryPlanEntity recoveryPlan) {
        this.recoveryPlan = recoveryPlan;
    }

    public Set<RecoveryStepVmReplicationEntity> getVmReplicationRelations() {
        return vmReplicationRelations;
    }

    public void setVmReplicationRelations(Set<RecoveryStepVmReplicationEntity> vmReplicationRelations) {
        this.vmReplicationRelations = vmReplicationRelations;
    }

    public Set<RecoveryStepVappReplicationEntity> getVappReplicationRelations() {
        return vappReplicationRelations;
    }

    public void setVappReplicationRelations(Set<RecoveryStepVappReplicationEntity> vappReplicationRelations) {
        this.vappReplicationRelations = vappReplicationRelations;
    }

    // Prints the plan's id instead of the whole plan to avoid looping back through the plan's step
    // list. Calling it with recoveryPlan still null, as after the no-arg constructor, throws
    // NullPointerException.
    @Override
    public String toString() {
        return "RecoveryStepEntity{" +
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
