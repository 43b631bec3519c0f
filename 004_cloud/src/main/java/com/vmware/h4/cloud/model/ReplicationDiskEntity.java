/*
 * Maps one disk of a replicated VM in table "vmreplication_disk": its uuid, disk key, datastore
 * name and moref, storage profile and encryption flag, plus a link to the owning
 * VmReplicationEntity. toReplicationDiskInfo turns a stored disk into the API's
 * ReplicationDiskInfo. It fills only the values this entity keeps and passes null for the rest.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;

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
import javax.persistence.Version;

@Entity
@Table(name = "vmreplication_disk")
@Access(AccessType.FIELD)
public class ReplicationDiskEntity {

    /**
     * The database sequence "vmreplication_disk_id_seq" supplies the key at persist time. Because
     * the field is a primitive int with no setter, it reads 0 until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmreplication_disk_seq_gen")
    @SequenceGenerator(name = "vmreplication_disk_seq_gen", sequenceName = "vmreplication_disk_id_seq")
    private int id;

    /**
     * Optimistic-lock counter maintained by JPA on every update.
     */
    @Version
    private Long version;

    private String uuid;

    private int diskKey;

    private String datastore;

    private String datastoreMoref;

    private String storageProfile;

    private boolean diskEncrypted;

    /**
     * Lazy, so the VM replication is loaded only on first access, which needs an open persistence
     * context. A disk cannot be stored without its VM.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_vmreplication"), nullable = false)
    private VmReplicationEntity vmReplication;

    public ReplicationDiskEntity() {
    }

    /**
     * Leaves id and version unset for JPA to assign. diskKey has no setter, so in code it is set
     * only through this constructor.
     */
    public ReplicationDiskEntity(String uuid, int diskKey, String datastore, String datastoreMoref, String storageProfile, boolean diskEncrypted, VmReplicationEntity vmReplication) {
        this.uuid = uuid;
        this.diskKey = diskKey;
        this.datastore = datastore;
        this.datastoreMoref = datastoreMoref;
        this.storageProfile = storageProfile;
        this.diskEncrypted = diskEncrypted;
        this.vmReplication = vmReplication;
    }

    /**
     * Includes vmReplication, so printing a loaded disk can trigger the lazy load of its VM
     * replication.
     */
    @Override
    public String toString() {
        return "ReplicationDiskEntity{" +
                ", id=" + id +
                ", uuid='" + uuid + '\'' +
                ", datastore='" + datastore + '\'' +
                ", datastoreMoref='" + datastoreMoref + '\'' +
                ", storageProfile='" + storageProfile + '\'' +
                ", diskEncrypted=" + diskEncrypted +
                ", vmReplication=" + vmReplication +
                '}';
    }

    /**
     * Arguments are positional and must follow ReplicationDiskInfo's constructor order. The four
     * null slots are values this entity does not store, so callers needing them must fill them
     * from elsewhere.
     */
    public ReplicationDiskInfo toReplicationDiskInfo() {
        return new ReplicationDiskInfo(
                uuid,
                diskKey,
                datastore,
                datastoreMoref,
                null,
                null,
                null,
                storageProfile,
                null,
                isDiskEncrypted());
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getStorageProfile() {
        return storageProfile;
    }

    public void setStorageProfile(String storageProfile) {
        this.storageProfile = storageProfile;
    }

    public boolean isDiskEncrypted() {
        return diskEncrypted;
    }

    public void setDiskEncrypted(boolean diskEncrypted) {
        this.diskEncrypted = diskEncrypted;
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

    public String getDatastoreMoref() {
        return datastoreMoref;
    }

    public void setDatastoreMoref(String datastoreMoref) {
        this.datastoreMoref = datastoreMoref;
    }

    /**
     * Read-only in code: the key comes from the constructor or from the database.
     */
    public int getDiskKey() {
        return diskKey;
    }

    public VmReplicationEntity getVmReplication() {
        return vmReplication;
    }

    public void setVmReplication(VmReplicationEntity vmReplication) {
        this.vmReplication = vmReplication;
    }
}
