/*
 * Stores forward tasks in the dm_forward_task table; each task has a caller-assigned UUID id and a
 * required lazy link to its SourceDmReplicationEntity. DmSyncEntity's forwardTasks list is mapped
 * through the replication field here.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Access(AccessType.FIELD)
@Table(name = "dm_forward_task")
public class DmForwardTaskEntity {

    private UUID id;

    /**
     * nullable = false, so a task cannot be saved without its source replication.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_dm_fwd_task"), nullable = false)
    private SourceDmReplicationEntity replication;

    public DmForwardTaskEntity() {
    }

    public DmForwardTaskEntity(UUID id, SourceDmReplicationEntity replication) {
        this.id = id;
        this.replication = replication;
    }

    @Id
    @Access(AccessType.PROPERTY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public SourceDmReplicationEntity getReplication() {
        return replication;
    }
}
