/*
 * Stores a child disk row in dm_child_disk under a DmReplicatedDiskEntity, with a
 * sequence-generated int id, the sync id it was created for, a synced flag and a disk name. New
 * instances start with isSynced false, and callers flip the flag with setIsSynced.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Access(AccessType.FIELD)
@Table(name = "dm_child_disk")
public class DmReplicatedChildDiskEntity {

    private int id;

    private UUID syncId;

    private boolean isSynced;

    private String diskName;

    /**
     * This field owns the foreign key behind the parent's childDisks list; it is required.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_dm_replicated_disk"), nullable = false)
    private DmReplicatedDiskEntity parent;

    public DmReplicatedChildDiskEntity() {
    }

    /**
     * Only the child side of the link is set here; the parent's list includes this child only
     * after addChildDisk is called on the parent.
     */
    public DmReplicatedChildDiskEntity(DmReplicatedDiskEntity parent, UUID syncId, String diskName) {
        this.parent = parent;
        this.syncId = syncId;
        this.isSynced = false;
        this.diskName = diskName;
    }

    /**
     * allocationSize 1 takes one sequence value per insert; the id stays 0 until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dm_child_disk_seq_gen")
    @SequenceGenerator(name = "dm_child_disk_seq_gen", sequenceName = "dm_child_disk_id_seq", allocationSize = 1)
    @Access(AccessType.PROPERTY)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DmReplicatedDiskEntity getParent() {
        return parent;
    }

    public String getDiskName() {
        return diskName;
    }

    public UUID getSyncId() {
        return syncId;
    }

    public boolean getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }
}
