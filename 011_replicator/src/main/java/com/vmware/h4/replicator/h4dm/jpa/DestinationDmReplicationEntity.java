/*
 * Stores the destination side of a replication in the dst_dm_replication table. The row holds the
 * VM name, the vmx file name, the placement, the recovery entity, the owning manager, the shadow
 * VM id and its vmx location, plus an ordered list of replicated disks. Each
 * DmReplicatedDiskEntity owns its link back to this entity through its replication field. Because
 * the disks cascade with orphan removal, saving or deleting this entity does the same to its
 * disks, and a disk dropped from the list has its row deleted. vmxFileName has no setter here, so
 * it is written only through the repository's update query.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import com.vmware.h4.replicator.model.DestinationRecoveryEntity;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ReplicationPlacementEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
@Table(name = "dst_dm_replication")
public class DestinationDmReplicationEntity {

    private String id;

    private String vmName;

    private String vmxFileName;

    private ReplicationPlacementEntity replicationPlacementEntity;

    private DestinationRecoveryEntity recoveryEntity;

    /**
     * The lazy many-to-one uses a foreign key constraint named fk_manager; the repository queries
     * scope lookups by this manager's instanceId.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_manager"))
    private ManagerEntity manager;

    @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy
    private List<DmReplicatedDiskEntity> disks;

    // Shadow VM field.
    private String shadowVmId;

    /**
     * A TEXT column so the location has no length cap.
     */
    @Column(columnDefinition = "TEXT")
    private String shadowVmVmxLocation;

    public DestinationDmReplicationEntity() {
    }

    /**
     * vmxFileName and disks stay null here; the disk list is created on the first addDisk call.
     */
    public DestinationDmReplicationEntity(String id, String vmName,
                                          ReplicationPlacementEntity replicationPlacementEntity,
                                          DestinationRecoveryEntity recoveryEntity,
                                          ManagerEntity manager, String shadowVmId,
                                          String shadowVmVmxLocation) {
        this.id = id;
        this.vmName = vmName;
        this.replicationPlacementEntity = replicationPlacementEntity;
        this.recoveryEntity = recoveryEntity;
        this.manager = manager;
        this.shadowVmId = shadowVmId;
        this.shadowVmVmxLocation = shadowVmVmxLocation;
    }

    /**
     * Property access on the id alone means the provider reads and writes it through getId and
     * setId, while every other field is accessed directly.
     */
    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getVmName() {
        return vmName;
    }

    public String getVmxFileName() {
        return vmxFileName;
    }

    public ReplicationPlacementEntity getReplicationPlacementEntity() {
        return replicationPlacementEntity;
    }

    public DestinationRecoveryEntity getRecoveryEntity() {
        return recoveryEntity;
    }

    public ManagerEntity getManager() {
        return manager;
    }

    /**
     * Returns null on a newly constructed entity until addDisk has been called.
     */
    public List<DmReplicatedDiskEntity> getDisks() {
        return disks;
    }

    /**
     * The disk's back-reference is not set here, so the disk must already have been built with
     * this entity as its replication, or its foreign key will not point here.
     */
    public void addDisk(DmReplicatedDiskEntity disk) {
        if (disks == null) {
            disks = new ArrayList<>();
        }

        disks.add(disk);
    }

    public String getShadowVmId() {
        return shadowVmId;
    }

    public void setShadowVmId(String shadowVmId) {
        this.shadowVmId = shadowVmId;
    }

    public String getShadowVmVmxLocation() {
        return shadowVmVmxLocation;
    }

    public void setShadowVmVmxLocation(String shadowVmVmxLocation) {
        this.shadowVmVmxLocation = shadowVmVmxLocation;
    }
}
