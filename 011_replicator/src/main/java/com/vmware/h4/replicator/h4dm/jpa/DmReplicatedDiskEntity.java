/*
 * Stores one replicated disk of a destination replication in dm_replicated_disk. Its identity and
 * controller slot (kind, bus and unit number) are copied from a DmReplicatedDiskInfo at
 * construction. It tracks the sync id and a synced flag, and owns its child disk rows. Child disks
 * are loaded eagerly with the disk and cascade with orphan removal, so a child removed from the
 * list has its row deleted on flush.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Access(AccessType.FIELD)
@Table(name = "dm_replicated_disk")
public class DmReplicatedDiskEntity {

    private int id;

    private UUID syncId;

    private boolean isSynced;

    /**
     * Owning side of DestinationDmReplicationEntity.disks; a disk cannot be saved without its
     * replication.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_dm_replication"), nullable = false)
    private DestinationDmReplicationEntity replication;


    private UUID diskUuid;

    private String diskName;

    private String controllerKind;

    private int busNumber;

    private int unitNumber;

    /**
     * Because the fetch is eager, loading a disk, even through the replication's lazy disk list,
     * also loads all its child disks. The children are ordered by their sequence id.
     */
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy
    private List<DmReplicatedChildDiskEntity> childDisks;

    public DmReplicatedDiskEntity() {
    }

    /**
     * disk must not be null, since its fields are read directly. childDisks stays null until
     * addChildDisk is called, and isSynced starts false.
     */
    public DmReplicatedDiskEntity(DestinationDmReplicationEntity replication, UUID syncId, DmReplicatedDiskInfo disk) {
        this.replication = replication;
        this.syncId = syncId;
        this.isSynced = false;
        this.diskUuid = disk.uuid;
        this.diskName = disk.name;
        this.controllerKind = disk.controllerKind;
        this.busNumber = disk.busNumber;
        this.unitNumber = disk.unitNumber;
    }

    /**
     * Same sequence scheme as the child disks: one value per insert, and the id is 0 before
     * persisting.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dm_replicated_disk_seq_gen")
    @SequenceGenerator(name = "dm_replicated_disk_seq_gen", sequenceName = "dm_replicated_disk_id_seq", allocationSize = 1)
    @Access(AccessType.PROPERTY)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DestinationDmReplicationEntity getReplication() {
        return replication;
    }

    public UUID getDiskUuid() {
        return diskUuid;
    }

    public String getDiskName() {
        return diskName;
    }

    public String getControllerKind() {
        return controllerKind;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public int getUnitNumber() {
        return unitNumber;
    }

    public List<DmReplicatedChildDiskEntity> getChildDisks() {
        return childDisks;
    }

    /**
     * Creates the list on first use. The child's parent is not set here; it comes from the child's
     * constructor, which must have been passed this disk.
     */
    public void addChildDisk(DmReplicatedChildDiskEntity childDisk) {
        if (childDisks == null) {
            childDisks = new ArrayList<>();
        }

        childDisks.add(childDisk);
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
