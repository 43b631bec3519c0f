/*
 * Immutable value describing a replicated disk: its replication and sync state, its name and uuid,
 * its controller placement by bus and unit number, and its child disks. The short constructor
 * builds a plain disk description without the replication details. equals, hashCode and toString
 * all cover the same nine fields, so they stay consistent with each other.
 */
package com.vmware.h4.replicator.h4dm.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A model of the replicated disk state, as maintained by DM. */
@SuppressWarnings("EqualsAndHashcode")
public class DmReplicatedDiskInfo {
   public final String replicationId;
   public final UUID syncId;
   public final boolean isSynced;
   public final String name;
   public final UUID uuid;
   public final String controllerKind;
   public final int busNumber;
   public final int unitNumber;
   /**
    * Stored exactly as passed in; it is null when the short constructor is used.
    */
   public final List<DmReplicatedChildDiskInfo> childDisks;

   /** Disk description without replication and sync details. */
   public DmReplicatedDiskInfo(final String name,
                               final UUID uuid,
                               final String controllerKind,
                               final int busNumber,
                               final int unitNumber) {
      // Delegates with no replication id, no sync id, isSynced false and null child disks, so such
      // an instance equals another only if that one also lacks these details.
      this(null, null, false, name, uuid, controllerKind, busNumber, unitNumber, null);
   }

   public DmReplicatedDiskInfo(final String replicationId,
                               final UUID syncId,
                               final boolean isSynced,
                               final String name,
                               final UUID uuid,
                               final String controllerKind,
                               final int busNumber,
                               final int unitNumber,
                               final List<DmReplicatedChildDiskInfo> childDisks) {
      this.replicationId = replicationId;
      this.syncId = syncId;
      this.isSynced = isSynced;
      this.name = name;
      this.uuid = uuid;
      this.controllerKind = controllerKind;
      this.busNumber = busNumber;
      this.unitNumber = unitNumber;
      this.childDisks = childDisks;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final DmReplicatedDiskInfo that = (DmReplicatedDiskInfo) o;
      // The child disk lists are compared with List.equals through Objects.equals, so they must
      // hold equal elements in the same order; a null list equals only another null list.
      return isSynced == that.isSynced &&
             busNumber == that.busNumber &&
             unitNumber == that.unitNumber &&
             Objects.equals(replicationId, that.replicationId) &&
             Objects.equals(syncId, that.syncId) &&
             Objects.equals(name, that.name) &&
             Objects.equals(uuid, that.uuid) &&
             Objects.equals(controllerKind, that.controllerKind) &&
             Objects.equals(childDisks, that.childDisks);
   }

   @Override
   public int hashCode() {
      return Objects.hash(replicationId, syncId, isSynced, name, uuid, controllerKind, busNumber, unitNumber, childDisks);
   }

   @Override
   public String toString() {
      return "DmReplicatedDiskInfo{" + "replicationId='" + replicationId + '\'' + ", syncId=" + syncId + ", isSynced=" +
             isSynced + ", name='" + name + '\'' + ", uuid=" + uuid + ", controllerKind='" + controllerKind + '\'' +
             ", busNumber=" + busNumber + ", unitNumber=" + unitNumber + ", childDisks=" + childDisks + '}';
   }
}
