/*
 * Immutable result of a destination setup, built by Jackson through its creator constructor,
 * carrying the per-disk identities, the placement and the destination state; toString prints all
 * three.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.List;

public class SetupDestinationResponse {

   public final List<SourceDiskInfo> disks;
   public final ReplicationPlacement placement;
   public final DestinationReplicationState destinationReplicationState;

   /**
    * Jackson builds instances only through this constructor, and it reads the state from the JSON
    * key destinationStateInfo, which differs from the field name, so a rename on either side has
    * to keep that mapping in step.
    */
   @JsonCreator
   public SetupDestinationResponse(
         @JsonProperty("disks")
         List<SourceDiskInfo> disks,
         @JsonProperty("placement")
         ReplicationPlacement placement,
         @JsonProperty("destinationStateInfo")
         DestinationReplicationState destinationReplicationState
   ) {
      this.disks = disks;
      this.placement = placement;
      this.destinationReplicationState = destinationReplicationState;
   }

   @Override
   public String toString() {
      return "SetupDestinationResponse{" +
            "disks=" + disks +
            ", placement=" + placement +
            ", destinationReplicationState=" + destinationReplicationState +
            '}';
   }
}
