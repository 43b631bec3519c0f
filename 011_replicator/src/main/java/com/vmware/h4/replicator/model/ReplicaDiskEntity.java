/*
 * Persists one disk of a destination replication in replication_disk, keyed by the pair of its
 * replication and its disk UUID, which ReplicationDiskUuid mirrors as the JPA id class. Besides
 * placement (vCenter, datastore, path, storage profile), it records whether the disk is a seed
 * disk and whether it is replicated, along with its device key, capacity, type and an optional
 * crypto key. toReplicaDiskInfo and toDiskPlacement copy these columns into API objects. equals
 * and hashCode compare every column rather than only the key.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Table(name = "replication_disk")
@IdClass(ReplicaDiskEntity.ReplicationDiskUuid.class)
public class ReplicaDiskEntity {

    private UUID diskId;
    private String vcId;
    private String datastoreId;
    private String datastorePath;
    private Boolean isSeedDisk;
    private Boolean isReplicated;
    /**
     * Part of the composite key; it is mapped through its getter below, not through this field.
     */
    private DestinationReplicationEntity replication;
    private String hbrDiskId;
    /**
     * Primitive, so deviceKey and capacity default to 0 on an instance made by the no-argument
     * constructor and are never null in Java.
     */
    private int deviceKey;
    private long capacity;
    private String diskType;
    private String storageProfileId;
    /**
     * Optional; when it is null, toReplicaDiskInfo passes a null crypto key.
     */
    private CryptoKeyEntity cryptoKeyEntity;

    /**
     * For JPA; leaves both key parts null.
     */
    public ReplicaDiskEntity() {
    }

    public ReplicaDiskEntity(
        UUID diskId,
        String vcId,
        String datastoreId,
        String datastorePath,
        DestinationReplicationEntity replication,
        Boolean isSeedDisk,
        Boolean isReplicated,
        String hbrDiskId,
        int deviceKey,
        long capacity,
        String diskType,
        String storageProfileId,
        CryptoKeyEntity cryptoKeyEntity) {
        super();
        this.diskId = diskId;
        this.vcId = vcId;
        this.datastoreId = datastoreId;
        this.datastorePath = datastorePath;
        this.replication = replication;
        this.isSeedDisk = isSeedDisk;
        this.isReplicated = isReplicated;
        this.hbrDiskId = hbrDiskId;
        this.deviceKey = deviceKey;
        this.capacity = capacity;
        this.diskType = diskType;
        this.storageProfileId = storageProfileId;
        this.cryptoKeyEntity = cryptoKeyEntity;
    }

    /**
     * First half of the composite key, stored as text by uuid-char; it must keep the same name and
     * type as ReplicationDiskUuid.diskId.
     */
    @Id
    @Type(type = "uuid-char")
    @Access(AccessType.PROPERTY)
    public UUID getDiskId() {
        return diskId;
    }

    public void setDiskId(UUID id) {
        this.diskId = id;
    }

    public String getVcId() {
        return vcId;
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public String getDatastorePath() {
        return datastorePath;
    }

    public void setVcId(String vcId) {
        this.vcId = vcId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }

    public void setDatastorePath(String datastorePath) {
        this.datastorePath = datastorePath;
    }

    public void setStorageProfileId(String storageProfileId) {
        this.storageProfileId = storageProfileId;
    }

    /**
     * Second half of the key. The many-to-one link is itself an id attribute, so
     * ReplicationDiskUuid holds the replication entity, and one disk UUID can appear once under
     * each replication. The link is fetched lazily and its column is never null.
     */
    @Id
    @Access(AccessType.PROPERTY)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_replication"), nullable = false)
    public DestinationReplicationEntity getReplication() {
        return replication;
    }

    public void setReplication(DestinationReplicationEntity replication) {
        this.replication = replication;
    }

    public Boolean isSeedDisk() {
        return isSeedDisk;
    }

    public Boolean isReplicated() {
        return isReplicated;
    }

    public String getHbrDiskId() {
        return hbrDiskId;
    }

    public int getDeviceKey() {
        return deviceKey;
    }

    public long getCapacity() {
        return capacity;
    }

    public String getDiskType() {
        return diskType;
    }

    public String getStorageProfileId() {
        return storageProfileId;
    }

    public CryptoKeyEntity getCryptoKeyEntity() {
        return cryptoKeyEntity;
    }

    public void setCryptoKeyEntity(CryptoKeyEntity cryptoKeyEntity) {
        this.cryptoKeyEntity = cryptoKeyEntity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    /**
     * Copies each column into a ReplicaDiskInfo and takes the replication id from the linked
     * replication, which must be set or this throws NullPointerException. The crypto key is
     * converted only when one is present.
     */
    public ReplicaDiskInfo toReplicaDiskInfo() {

        return new ReplicaDiskInfo(
            replication.getReplicationId(),
            diskId,
            vcId,
            datastoreId,
            datastorePath,
            isSeedDisk,
            hbrDiskId,
            deviceKey,
            capacity,
            diskType,
            storageProfileId,
            isReplicated,
            cryptoKeyEntity != null ? cryptoKeyEntity.toCryptoKey() : null);
    }

    /**
     * Keeps only the device key, datastore, path, seed flag and storage profile. vcId, capacity
     * and type are dropped, and the last argument is always null.
     */
    public DiskPlacement toDiskPlacement() {
        return new DiskPlacement(
            deviceKey,
            datastoreId,
            datastorePath,
            isSeedDisk,
            storageProfileId,
            null);
    }

    /**
     * Includes the replication, so that entity's own toString output is embedded here.
     */
    @Override
    public String toString() {
        return "ReplicaDiskEntity{" +
            "diskId=" + diskId +
            ", vcId='" + vcId + '\'' +
            ", datastoreId='" + datastoreId + '\'' +
            ", datastorePath='" + datastorePath + '\'' +
            ", isSeedDisk=" + isSeedDisk +
            ", isReplicated=" + isReplicated +
            ", replication=" + replication +
            ", hbrDiskId='" + hbrDiskId + '\'' +
            ", deviceKey=" + deviceKey +
            ", capacity=" + capacity +
            ", diskType='" + diskType + '\'' +
            ", storageProfileId='" + storageProfileId + '\'' +
            ", cryptoKeyEntity=" + cryptoKeyEntity +
            '}';
    }

    /**
     * Compares every column, not just the composite key, so two loaded copies of the same row
     * differ once either has an unsaved change. hashCode covers the same columns, so an instance
     * must not be modified while it sits in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicaDiskEntity that = (ReplicaDiskEntity) o;
        return deviceKey == that.deviceKey &&
            capacity == that.capacity &&
            Objects.equals(diskId, that.diskId) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(datastoreId, that.datastoreId) &&
            Objects.equals(datastorePath, that.datastorePath) &&
            Objects.equals(isSeedDisk, that.isSeedDisk) &&
            Objects.equals(isReplicated, that.isReplicated) &&
            Objects.equals(replication, that.replication) &&
            Objects.equals(hbrDiskId, that.hbrDiskId) &&
            Objects.equals(diskType, that.diskType) &&
            Objects.equals(storageProfileId, that.storageProfileId) &&
            Objects.equals(cryptoKeyEntity, that.cryptoKeyEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(diskId, vcId, datastoreId, datastorePath, isSeedDisk, isReplicated, replication, hbrDiskId, deviceKey, capacity, diskType, storageProfileId, cryptoKeyEntity);
    }

    public static final class ReplicationDiskUuid implements Serializable {

        private DestinationReplicationEntity replication;
        private UUID diskId;

        public ReplicationDiskUuid() {
        }

        public ReplicationDiskUuid(DestinationReplicationEntity replication, UUID diskUuid) {
            this.replication = replication;
            this.diskId = diskUuid;
        }

        public DestinationReplicationEntity getReplication() {
            return replication;
        }

        public void setReplication(DestinationReplicationEntity replication) {
            this.replication = replication;
        }

        public UUID getDiskId() {
            return diskId;
        }

        public void setDiskId(UUID diskId) {
            this.diskId = diskId;
        }

        /**
         * Null-safe hash over the two key parts with a multiplier of 31. With both parts null it
         * gives 31 * (31 * 1 + 0) + 0 = 961; with only diskId null it gives 31 * (31 + h), where h
         * is the replication's hash.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((replication == null) ? 0 : replication.hashCode());
            result = prime * result + ((diskId == null) ? 0 : diskId.hashCode());
            return result;
        }

        /**
         * Equal only for the same class with equal replication and equal diskId, counting two
         * nulls as equal; replication equality is whatever DestinationReplicationEntity.equals
         * defines.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ReplicationDiskUuid other = (ReplicationDiskUuid) obj;
            if (replication == null) {
                if (other.replication != null)
                    return false;
            } else if (!replication.equals(other.replication))
                return false;
            if (diskId == null) {
                if (other.diskId != null)
                    return false;
            } else if (!diskId.equals(other.diskId))
                return false;
            return true;
        }
    }
}
