/*
 * Holds an immutable snapshot of one replicated disk: its identity (uuid and diskKey), its
 * datastore, datastore-cluster and storage-profile references with their display names, and an
 * encryption flag. Jackson builds instances through the annotated constructor, matching each JSON
 * key to a parameter by name. Changes are made by copying: each with method rebuilds the object
 * with one field replaced and the other nine carried over. equals and hashCode cover all ten
 * fields, so two disks match only when every reference and display name matches.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.6")
public class ReplicationDiskInfo {

   public final String uuid;

   /**
    * Primitive int, so this field is never null; with Jackson's default settings a JSON body that
    * omits "diskKey" yields 0 rather than failing.
    */
   public final int diskKey;

   public final String datastore;

   public final String datastoreMoref;

   public final String datastoreName;

   public final String dsClusterMoref;

   public final String dsClusterName;

   public final String storageProfile;

   public final String storageProfileName;

   /**
    * Boxed Boolean, so it has three states: true, false, or null when the flag is absent. equals
    * treats null as matching only null, never false.
    */
   public final Boolean diskEncrypted;

   /**
    * Stores each argument as given, with no validation or null checks, so any field may be null
    * except diskKey.
    */
   @JsonCreator
   public ReplicationDiskInfo(
         @JsonProperty("uuid") String uuid,
         @JsonProperty("diskKey") int diskKey,
         @JsonProperty("datastore") String datastore,
         @JsonProperty("datastoreMoref") String datastoreMoref,
         @JsonProperty("datastoreName") String datastoreName,
         @JsonProperty("dsClusterMoref") String dsClusterMoref,
         @JsonProperty("dsClusterName") String dsClusterName,
         @JsonProperty("storageProfile") String storageProfile,
         @JsonProperty("storageProfileName") String storageProfileName,
         @JsonProperty("diskEncrypted") Boolean diskEncrypted
   ) {
      this.uuid = uuid;
      this.diskKey = diskKey;
      this.datastore = datastore;
      this.datastoreMoref = datastoreMoref;
      this.datastoreName = datastoreName;
      this.dsClusterMoref = dsClusterMoref;
      this.dsClusterName = dsClusterName;
      this.storageProfile = storageProfile;
      this.storageProfileName = storageProfileName;
      this.diskEncrypted = diskEncrypted;
   }

   /**
    * Rebuilds the disk with only datastoreName replaced and leaves this instance unchanged. For
    * example, calling withDatastoreName on a disk whose name is null returns a copy carrying the
    * new name; that copy no longer equals the original.
    */
   public ReplicationDiskInfo withDatastoreName(String datastoreName) {
      return new ReplicationDiskInfo(
         uuid, diskKey, datastore, datastoreMoref, datastoreName,
         dsClusterMoref, dsClusterName, storageProfile, storageProfileName, diskEncrypted
      );
   }

   /**
    * Same copy pattern as withDatastoreName, replacing only dsClusterMoref; dsClusterName is left
    * as it was, so a caller changing the cluster must also call withDsClusterName.
    */
   public ReplicationDiskInfo withDsClusterMoref(String dsClusterMoref) {
      return new ReplicationDiskInfo(
         uuid, diskKey, datastore, datastoreMoref, datastoreName,
         dsClusterMoref, dsClusterName, storageProfile, storageProfileName, diskEncrypted
      );
   }

   public ReplicationDiskInfo withDsClusterName(String dsClusterName) {
      return new ReplicationDiskInfo(
         uuid, diskKey, datastore, datastoreMoref, datastoreName,
         dsClusterMoref, dsClusterName, storageProfile, storageProfileName, diskEncrypted
      );
   }

   /**
    * Replaces only the display name; the storageProfile reference is carried over unchanged.
    */
   public ReplicationDiskInfo withStorageProfileName(String storageProfileName) {
      return new ReplicationDiskInfo(
         uuid, diskKey, datastore, datastoreMoref, datastoreName,
         dsClusterMoref, dsClusterName, storageProfile, storageProfileName, diskEncrypted
      );
   }

   @Override
   public String toString() {
      return "ReplicationDiskInfo{" +
            "uuid='" + uuid + '\'' +
            ", diskKey=" + diskKey +
            ", datastore='" + datastore + '\'' +
            ", datastoreMoref='" + datastoreMoref + '\'' +
            ", datastoreName='" + datastoreName + '\'' +
            ", dsClusterMoref='" + dsClusterMoref + '\'' +
            ", dsClusterName='" + dsClusterName + '\'' +
            ", storageProfile='" + storageProfile + '\'' +
            ", storageProfileName='" + storageProfileName + '\'' +
            ", diskEncrypted=" + diskEncrypted +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReplicationDiskInfo diskInfo = (ReplicationDiskInfo) o;
      // Compares the int diskKey with == first, then the nine nullable references null-safely
      // through Objects.equals.
      return diskKey == diskInfo.diskKey &&
            Objects.equals(uuid, diskInfo.uuid) &&
            Objects.equals(datastore, diskInfo.datastore) &&
            Objects.equals(datastoreMoref, diskInfo.datastoreMoref) &&
            Objects.equals(datastoreName, diskInfo.datastoreName) &&
            Objects.equals(dsClusterMoref, diskInfo.dsClusterMoref) &&
            Objects.equals(dsClusterName, diskInfo.dsClusterName) &&
            Objects.equals(storageProfile, diskInfo.storageProfile) &&
            Objects.equals(storageProfileName, diskInfo.storageProfileName) &&
            Objects.equals(diskEncrypted, diskInfo.diskEncrypted);
   }

   @Override
   public int hashCode() {
      // Hashes the same ten fields that equals compares, with diskKey autoboxed, so equal disks
      // always produce equal hashes.
      return Objects.hash(uuid, diskKey, datastore, datastoreMoref, datastoreName,
            dsClusterMoref, dsClusterName, storageProfile, storageProfileName, diskEncrypted);
   }
}
