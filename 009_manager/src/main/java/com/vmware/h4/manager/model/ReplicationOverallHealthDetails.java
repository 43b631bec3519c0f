/*
 * Immutable value built from a ReplicationIdRpoAndInitialSyncAtProjection. It copies the id and
 * RPO and turns the initial sync start date into epoch milliseconds. Equality and hashing use all
 * three fields, so two instances built from equal data compare equal.
 */
package com.vmware.h4.manager.model;

import java.util.Objects;

public class ReplicationOverallHealthDetails {
   public final String id;
   public final int rpo;
   public final Long initialSyncAt;

   public ReplicationOverallHealthDetails(ReplicationIdRpoAndInitialSyncAtProjection replication) {
      id = replication.getId();
      rpo = replication.getRpo();
      // A missing start date stays null rather than becoming 0.
      initialSyncAt = replication.getInitialSyncStartedAt() == null ? null : Long.valueOf(replication.getInitialSyncStartedAt().getTime());

   }

   @Override
   public String toString() {
      return "ReplicationOverallHealthDetails{" +
              "id='" + id + '\'' +
              ", rpo=" + rpo +
              ", initialSyncAt=" + initialSyncAt +
              '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ReplicationOverallHealthDetails that = (ReplicationOverallHealthDetails) o;
      return rpo == that.rpo &&
              Objects.equals(id, that.id) &&
              Objects.equals(initialSyncAt, that.initialSyncAt);
   }

   @Override
   public int hashCode() {

      return Objects.hash(id, rpo, initialSyncAt);
   }
}
