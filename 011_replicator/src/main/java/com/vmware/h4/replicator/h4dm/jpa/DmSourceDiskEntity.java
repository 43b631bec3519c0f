/*
 * Stores one source-side disk of a SourceDmReplicationEntity in dm_src_disk, holding the disk key,
 * the disk UUID and a change id. SourceDmReplicationEntity.addDisk creates these rows with the
 * owner already linked. changeId stays null until setChangeId is called.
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
@Table(name = "dm_src_disk")
public class DmSourceDiskEntity {

    private int id;

    private int diskKey;

    private UUID diskUuid;

    private String changeId;

    /**
     * Owning side of SourceDmReplicationEntity.disks; the link is required.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_src_dm_replication"), nullable = false)
    private SourceDmReplicationEntity replication;

    public DmSourceDiskEntity() {
    }

    /**
     * changeId is left null here.
     */
    public DmSourceDiskEntity(SourceDmReplicationEntity replication, int diskKey, UUID diskUuid) {
        this.replication = replication;
        this.diskKey = diskKey;
        this.diskUuid = diskUuid;
    }

    /**
     * Sequence-generated id, one value per insert; it is 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dm_src_disk_seq_gen")
    @SequenceGenerator(name = "dm_src_disk_seq_gen", sequenceName = "dm_src_disk_id_seq", allocationSize = 1)
    @Access(AccessType.PROPERTY)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDiskKey() {
        return diskKey;
    }

    public UUID getDiskUuid() {
        return diskUuid;
    }

    public SourceDmReplicationEntity getReplication() {
        return replication;
    }

    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }
}
