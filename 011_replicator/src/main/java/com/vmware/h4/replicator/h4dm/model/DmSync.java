/*
 * Immutable value describing one sync: its own id, the replication and snapshot it belongs to, the
 * managing instance, whether it covers disks only, and a list of forward task ids. equals,
 * hashCode and toString each use all six fields.
 */
package com.vmware.h4.replicator.h4dm.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class DmSync {
   public final UUID id;
   public final String replicationId;
   public final String snapshotId;
   public final UUID managerId;
   public final boolean disksOnly;
   /**
    * Kept as the list passed in. Equality compares it element by element in order, so the same
    * task ids in another order make two syncs unequal.
    */
   public final List<UUID> forwardTasks;

   public DmSync(final UUID id,
                 final String replicationId,
                 final String snapshotId,
                 final UUID managerId,
                 final boolean disksOnly,
                 final List<UUID> forwardTasks) {
      this.id = id;
      this.replicationId = replicationId;
      this.snapshotId = snapshotId;
      this.managerId = managerId;
      this.disksOnly = disksOnly;
      this.forwardTasks = forwardTasks;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final DmSync dmSync = (DmSync) o;
      return disksOnly == dmSync.disksOnly &&
             Objects.equals(id, dmSync.id) &&
             Objects.equals(replicationId, dmSync.replicationId) &&
             Objects.equals(snapshotId, dmSync.snapshotId) &&
             Objects.equals(managerId, dmSync.managerId) &&
             Objects.equals(forwardTasks, dmSync.forwardTasks);
   }

   @Override
   public int hashCode() {
      // Objects.hash accepts null fields, so a sync with missing ids still hashes without error.
      return Objects.hash(id, replicationId, snapshotId, managerId, disksOnly, forwardTasks);
   }

   @Override
   public String toString() {
      return "DmSync{" + "id=" + id + ", replicationId='" + replicationId + '\'' + ", snapshotId='" + snapshotId +
             '\'' + ", managerId=" + managerId + ", disksOnly=" + disksOnly + ", forwardTasks=" + forwardTasks + '}';
   }
}
