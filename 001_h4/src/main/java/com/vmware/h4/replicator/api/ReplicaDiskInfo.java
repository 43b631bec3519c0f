/*
 * Describes one disk of a replica: its replicationId, disk UUID, vcId, datastore id and path, seed
 * flag, hbrDiskId, diskKey, capacity, type, storage profile, replication flag and crypto key.
 * Jackson builds it through the thirteen-argument constructor, which stores every value unchanged.
 * toReplicatedDiskInfo projects part of it, together with two values from the caller, into a
 * ReplicatedDiskInfo. equals and hashCode cover all fields, so lists of these disks compare
 * element by element.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.replicator.api.inventory.CryptoKey;

import java.util.Objects;
import java.util.UUID;

public class ReplicaDiskInfo {

   public final String replicationId;

   public final UUID diskId;
   public final String vcId;
   public final String datastoreId;
   public final String datastorePath;
   /**
    * Primitive, so a payload without isSeedDisk reads as false.
    */
   public final boolean isSeedDisk;
   public final String hbrDiskId;
   public final int diskKey;
   public final long capacity;
   public final String diskType;

   @Since("3.5")
   public final String storageProfileId;

   /**
    * Boxed, so null here is distinct from false, and toReplicatedDiskInfo passes it on unchanged.
    */
   @Since("4")
   public final Boolean isReplicated;

   @Since("4.1")
   public final CryptoKey cryptoKey;

   @JsonCreator
   public ReplicaDiskInfo(@JsonProperty("replicationId") String replicationId,
         @JsonProperty("diskId") UUID diskId,
         @JsonProperty("vcId") String vcId,
         @JsonProperty("datastoreId") final String datastoreId,
         @JsonProperty("datastorePath") String datastorePath,
         @JsonProperty("isSeedDisk") boolean isSeedDisk,
         @JsonProperty("hbrDiskId") String hbrDiskId,
         @JsonProperty("diskKey") int diskKey,
         @JsonProperty("capacity") long capacity,
         @JsonProperty("diskType") String diskType,
         @JsonProperty("storageProfileId") String storageProfileId,
         @JsonProperty("isReplicated") Boolean isReplicated,
         @JsonProperty("cryptoKey") CryptoKey cryptoKey) {
      this.replicationId = replicationId;
      this.diskId = diskId;
      this.vcId = vcId;
      this.datastoreId = datastoreId;
      this.datastorePath = datastorePath;
      this.isSeedDisk = isSeedDisk;
      this.hbrDiskId = hbrDiskId;
      this.diskKey = diskKey;
      this.capacity = capacity;
      this.diskType = diskType;
      this.storageProfileId = storageProfileId;
      this.isReplicated = isReplicated;
      this.cryptoKey = cryptoKey;
   }

   /**
    * Copies diskKey, diskId, diskType, capacity, isSeedDisk and isReplicated, and adds baseName
    * and spaceRequirement from the caller; nothing is computed here. replicationId, vcId, the
    * datastore fields, hbrDiskId, storageProfileId and cryptoKey are not carried over.
    */
   public ReplicatedDiskInfo toReplicatedDiskInfo(String baseName, long spaceRequirement) {
      return new ReplicatedDiskInfo(this.diskKey, this.diskId, this.diskType, baseName, this.capacity, this.isSeedDisk, this.isReplicated, spaceRequirement);

   }

   @Override
   public String toString() {
      return "ReplicaDiskInfo{" +
            "replicationId='" + replicationId + '\'' +
            ", diskId=" + diskId +
            ", vcId='" + vcId + '\'' +
            ", datastoreId='" + datastoreId + '\'' +
            ", datastorePath='" + datastorePath + '\'' +
            ", isSeedDisk=" + isSeedDisk +
            ", hbrDiskId='" + hbrDiskId + '\'' +
            ", diskKey=" + diskKey +
            ", capacity=" + capacity +
            ", diskType='" + diskType + '\'' +
            ", storageProfileId='" + storageProfileId + '\'' +
            ", isReplicated=" + isReplicated +
            ", cryptoKey=" + cryptoKey +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ReplicaDiskInfo that = (ReplicaDiskInfo) o;

      // Compares the three primitives first as a cheap early exit, then the ten reference fields
      // null-safely. Equality of cryptoKey rests on CryptoKey's own equals.
      return isSeedDisk == that.isSeedDisk &&
            diskKey == that.diskKey &&
            capacity == that.capacity &&
            Objects.equals(replicationId, that.replicationId) &&
            Objects.equals(diskId, that.diskId) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(datastoreId, that.datastoreId) &&
            Objects.equals(datastorePath, that.datastorePath) &&
            Objects.equals(hbrDiskId, that.hbrDiskId) &&
            Objects.equals(diskType, that.diskType) &&
            Objects.equals(storageProfileId, that.storageProfileId) &&
            Objects.equals(isReplicated, that.isReplicated) &&
            Objects.equals(cryptoKey, that.cryptoKey);
   }

   @Override
   public int hashCode() {
      // Hashes the same thirteen fields that equals compares; keep the two lists in step when
      // adding a field, or equal objects could hash differently.
      return Objects.hash(
            replicationId,
            diskId,
            vcId,
            datastoreId,
            datastorePath,
            isSeedDisk,
            hbrDiskId, diskKey,
            capacity, diskType,
            storageProfileId,
            isReplicated,
            cryptoKey);
   }
}
