/*
 * Immutable value object that describes one replica disk: its identity, size, location, type,
 * storage profile and encryption key. The with-methods return copies with one field replaced.
 * toReplicaDiskInfo converts the value into the replicator API form for a given replication. Value
 * equality covers every field.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.inventory.CryptoKey;

import java.util.Objects;
import java.util.UUID;

public class DiskConfigInfo {
   /**
    * Disk UUID; withUuid replaces it in a copy and leaves this instance unchanged.
    */
   public final UUID uuid;
   public final int diskKey;
   public final long capacity;
   public final String vcId;
   public final DatastoreInfo datastore;
   public final String fileName;
   public final String hbrDiskId;
   public final String diskType;
   public final String storageProfileId;
   public final CryptoKey cryptoKey;

   public DiskConfigInfo(UUID uuid, int diskKey, long capacity, String vcId, DatastoreInfo datastore,
                         String fileName, String hbrDiskId, String diskType, String storageProfileId, CryptoKey cryptoKey) {
      this.uuid = uuid;
      this.diskKey = diskKey;
      this.capacity = capacity;
      this.vcId = vcId;
      this.datastore = datastore;
      this.fileName = fileName;
      this.hbrDiskId = hbrDiskId;
      this.diskType = diskType;
      this.storageProfileId = storageProfileId;
      this.cryptoKey = cryptoKey;
   }

   /**
    * The datastore path is folder + fileName joined with no separator, so the folder must already
    * end with one. The caller decides whether this disk is the seed disk.
    */
   public ReplicaDiskInfo toReplicaDiskInfo(String replicationId, boolean isSeedDisk) {
      return new ReplicaDiskInfo(replicationId, uuid, vcId, datastore.moId, datastore.folder + fileName,
            isSeedDisk, hbrDiskId, diskKey, capacity,
            diskType, storageProfileId, true, cryptoKey);

   }

   /**
    * All with-methods pass the other nine fields through unchanged, so the constructor argument
    * order must stay in step with them.
    */
   public DiskConfigInfo withUuid(UUID uuid) {
      return new DiskConfigInfo(uuid, diskKey, capacity, vcId, datastore, fileName, hbrDiskId, diskType, storageProfileId, cryptoKey);
   }

   public DiskConfigInfo withHbrDiskId(String hbrDiskId) {
      return new DiskConfigInfo(uuid, diskKey, capacity, vcId, datastore, fileName, hbrDiskId, diskType, storageProfileId, cryptoKey);
   }

   public DiskConfigInfo withCryptoKey(CryptoKey cryptoKey) {
      return new DiskConfigInfo(uuid, diskKey, capacity, vcId, datastore, fileName, hbrDiskId, diskType, storageProfileId, cryptoKey);
   }

   /**
    * Compares all ten fields, including the crypto key, so two descriptions that differ only in
    * key or UUID are not equal.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DiskConfigInfo that = (DiskConfigInfo) o;
      return diskKey == that.diskKey &&
            capacity == that.capacity &&
            Objects.equals(uuid, that.uuid) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(datastore, that.datastore) &&
            Objects.equals(fileName, that.fileName) &&
            Objects.equals(hbrDiskId, that.hbrDiskId) &&
            Objects.equals(diskType, that.diskType) &&
            Objects.equals(storageProfileId, that.storageProfileId) &&
            Objects.equals(cryptoKey, that.cryptoKey);
   }

   /**
    * Hashes the same ten fields that equals compares, which keeps the two consistent for
    * hash-based collections.
    */
   @Override
   public int hashCode() {
      return Objects.hash(uuid, diskKey, capacity, vcId, datastore, fileName, hbrDiskId, diskType, storageProfileId, cryptoKey);
   }
}
