/*
 * Immutable value describing a child disk by parent id, sync id, sync flag and name. Equality and
 * hashing cover all four fields, so two instances built from the same values are interchangeable
 * as map keys or set members.
 */
package com.vmware.h4.replicator.h4dm.model;

import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("EqualsAndHashcode")
public class DmReplicatedChildDiskInfo {
   public final UUID parentId;
   public final UUID syncId;
   public final boolean isSynced;
   public final String name;

   public DmReplicatedChildDiskInfo(final UUID parentId,
                                    final UUID syncId,
                                    final boolean isSynced,
                                    final String name) {
      this.parentId = parentId;
      this.syncId = syncId;
      this.isSynced = isSynced;
      this.name = name;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final DmReplicatedChildDiskInfo that = (DmReplicatedChildDiskInfo) o;
      // Compares the primitive flag first, then the nullable fields through Objects.equals, which
      // treats two nulls as equal.
      return isSynced == that.isSynced &&
             Objects.equals(parentId, that.parentId) &&
             Objects.equals(syncId, that.syncId) &&
             Objects.equals(name, that.name);
   }

   @Override
   public int hashCode() {
      return Objects.hash(parentId, syncId, isSynced, name);
   }

   @Override
   public String toString() {
      return "DmReplicatedChildDiskInfo{" + "parentId=" + parentId + ", syncId=" + syncId + ", isSynced=" + isSynced +
             ", name='" + name + '\'' + '}';
   }
}
