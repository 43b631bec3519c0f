/*
 * Projection of per-replicator incoming and outgoing replication counts, which toReplicationStats
 * turns into the API ReplicatorStats model.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.manager.api.model.ReplicatorStats;

import java.util.UUID;

public interface ReplicatorStatsProjection {
   public UUID getInstanceId();

   public int getOutgoingCount();

   public int getIncomingCount();

   public default ReplicatorStats toReplicationStats() {
      // The incoming count is passed before the outgoing count.
      return new ReplicatorStats(getInstanceId(), getIncomingCount(), getOutgoingCount());
   }
}
