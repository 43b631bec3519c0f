/*
 * Persists one network adapter of a recovered VM as a row linked to its VM replication record. A
 * row is first built from a RecoveredNicInfo and the owning VmReplicationEntity. It is later
 * refreshed from a VmNicDescriptor, which replaces only the MAC address and the adapter type.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;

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
import javax.persistence.UniqueConstraint;

/**
 * The unique key allows one row per nicIndex within a replication, so the database rejects a
 * second row with the same pair when it is written.
 */
@Entity
@Table(name = "vmrecoverednic",
        uniqueConstraints = {
                @UniqueConstraint(name = "uk_vmrecoverednic_key", columnNames = {"nicIndex", "replication_id"})
        })
public class VmRecoveredNicEntity {
    // Stays zero until the persistence provider assigns the next value of vmrecoverednic_id_seq on
    // persist.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmrecoverednic_seq_gen")
    @SequenceGenerator(name = "vmrecoverednic_seq_gen", sequenceName = "vmrecoverednic_id_seq")
    private int id;

    private boolean isFailover;
    private int nicIndex;
    private String macAddress;
    private String networkAdapterType;

    // Loaded lazily on first access, and must be set before a write because the join column is not
    // nullable.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_vm_replication"), nullable = false)
    private VmReplicationEntity replication;

    public VmRecoveredNicEntity() {
    }

    // Copies the four adapter fields from the info object; the id is left for the sequence to
    // fill.
    public VmRecoveredNicEntity(RecoveredNicInfo nic,
                                VmReplicationEntity replication) {
        this.nicIndex = nic.nicIndex;
        this.isFailover = nic.isFailover;
        this.macAddress = nic.macAddress;
        this.networkAdapterType = nic.networkAdapterType;
        this.replication = replication;
    }

    // nicIndex, isFailover and the replication link stay unchanged, so the row keeps its unique
    // key.
    public void update(VmNicDescriptor nic) {
        this.macAddress = nic.macAddress;
        this.networkAdapterType = nic.networkAdapterType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getIsFailover() {
        return isFailover;
    }

    public void setIsFailover(boolean failover) {
        isFailover = failover;
    }

    public int getNicIndex() {
        return nicIndex;
    }

    public void setNicIndex(int nicIndex) {
        this.nicIndex = nicIndex;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getNetworkAdapterType() {
        return networkAdapterType;
    }

    public void setNetworkAdapterType(String networkAdapterType) {
        this.networkAdapterType = networkAdapterType;
    }

    public VmReplicationEntity getReplication() {
        return replication;
    }

    public void setReplication(VmReplicationEntity replication) {
        this.replication = replication;
    }
}
