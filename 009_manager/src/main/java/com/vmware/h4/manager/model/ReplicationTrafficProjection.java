/*
 * Read-only view of a replication's id, both replicator instance ids, owner and outgoing flag.
 */
package com.vmware.h4.manager.model;

import java.util.UUID;

public interface ReplicationTrafficProjection
{
   String getReplicationId();
   UUID getSourceReplicatorId();
   UUID getDestinationReplicatorId();

   String getOwner();

   boolean isOutgoing();
}
