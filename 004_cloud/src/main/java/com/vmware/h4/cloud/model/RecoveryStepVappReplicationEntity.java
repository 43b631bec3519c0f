/*
 * Join entity in table "recoverystep_vappreplication" that links one recovery step to one vApp
 * replication. It has its own UUID key and a version for optimistic locking. Rows are created and
 * deleted through RecoveryStepEntity.vappReplicationRelations.
 */
package com.vmware.h4.cloud.model;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "recoverystep_vappreplication")
@Access(AccessType.FIELD)
public class RecoveryStepVappReplicationEntity {

    /**
     * JPA increments this on each update and rejects an update made from a stale copy.
     */
    @Version
    private Long version;

    @Id
    @Column(columnDefinition = "uuid")
    private UUID id;

    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoverystep"), nullable = false)
    private RecoveryStepEntity recoveryStep;

    /**
     * A link row must always name both a step and a vApp replication; both join columns are
     * non-null.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_vappreplication"), nullable = false)
    private VAppReplicationEntity vappReplication;


    public RecoveryStepVappReplicationEntity() {
    }

    /**
     * The id is generated here, before persisting, so the entity has its key without a database
     * round trip. The no-arg constructor leaves it null.
     */
    public RecoveryStepVappReplicationEntity(RecoveryStepEntity recoveryStep, VAppReplicationEntity vappReplication) {
        this.id = UUID.randomUUID();
        this.recoveryStep = recoveryStep;
        this.vappReplication = vappReplication;
    }

    public RecoveryStepEntity getRecoveryStep() {
        return recoveryStep;
    }

    public void setRecoveryStep(RecoveryStepEntity recoveryStep) {
        this.recoveryStep = recoveryStep;
    }

    public VAppReplicationEntity getVappReplication() {
        return vappReplication;
    }

    public void setVappReplication(VAppReplicationEntity vappReplication) {
        this.vappReplication = vappReplication;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }
}
