/*
 * Stores the source side of a replication in the src_dm_replication table, holding vcId, vmId, a
 * state, the embedded sync data, the owning manager and an ordered list of source disks. New
 * instances start in the idle state. Disks are added through addDisk, which builds each
 * DmSourceDiskEntity with this entity as owner, and they cascade with orphan removal.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.model.ManagerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

@Entity
@Access(AccessType.FIELD)
@Table(name = "src_dm_replication")
public class SourceDmReplicationEntity {

    private String id;

    private String vcId;

    private String vmId;

    /**
     * Stored as the constant's name, so reordering the enum keeps existing rows valid but renaming
     * a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private SourceReplicationState.State state;

    @Embedded
    private DmSyncEntity sync;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_manager"))
    private ManagerEntity manager;

    @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy
    private List<DmSourceDiskEntity> disks;

    public SourceDmReplicationEntity() {
    }

    /**
     * Sets state to idle; sync and disks are left null.
     */
    public SourceDmReplicationEntity(String id, String vcId, String vmId, ManagerEntity manager) {
        this.id = id;
        this.vcId = vcId;
        this.vmId = vmId;
        this.state = SourceReplicationState.State.idle;
        this.manager = manager;
    }

    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ManagerEntity getManager() {
        return manager;
    }

    public String getVcId() { return vcId; }

    public String getVmId() { return vmId; }

    public List<DmSourceDiskEntity> getDisks() {
        return disks;
    }

    /**
     * Creates the list on first use and links the new disk to this entity. Duplicate keys are not
     * checked, so calling twice with the same key adds two rows.
     */
    public void addDisk(int diskKey, UUID diskUuid) {
        if (disks == null) {
            disks = new ArrayList<>();
        }

        disks.add(new DmSourceDiskEntity(this, diskKey, diskUuid));
    }

    public SourceReplicationState.State getState() {
        return state;
    }

    public void setState(SourceReplicationState.State state) {
        this.state = state;
    }

    public DmSyncEntity getSync() {
        return sync;
    }

    public void setSync(DmSyncEntity sync) {
        this.sync = sync;
    }
}
