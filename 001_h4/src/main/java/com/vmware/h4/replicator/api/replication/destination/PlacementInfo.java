/*
 * Pairs the placement used when configuring replication with the placement used on failover.
 * Jackson builds it from the two named properties.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PlacementInfo {

   public final ReplicationPlacement replicationPlacement;

   public final FailoverPlacement failoverPlacement;

   @JsonCreator
   public PlacementInfo(@JsonProperty("replicationPlacement") ReplicationPlacement replicationPlacement,
                        @JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement) {
      this.replicationPlacement = replicationPlacement;
      this.failoverPlacement = failoverPlacement;
   }

   /**
    * Returns a copy with a new replication placement and shares the same failover placement
    * object.
    */
   public PlacementInfo withReplicationPlacement(ReplicationPlacement newReplicationPlacement) {
      return new PlacementInfo(newReplicationPlacement, this.failoverPlacement);
   }

   /**
    * No equals or hashCode is declared, so two instances compare by identity even when they hold
    * equal placements.
    */
   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("PlacementInfo{");
      sb.append("replicationPlacement=").append(replicationPlacement);
      sb.append(", failoverPlacement=").append(failoverPlacement);
      sb.append('}');
      return sb.toString();
   }

}
