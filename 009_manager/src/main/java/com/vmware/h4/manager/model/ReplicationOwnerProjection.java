/*
 * Read-only view pairing a replication id with its owner.
 */
package com.vmware.h4.manager.model;

public interface ReplicationOwnerProjection
{
   String getReplicationId();

   String getOwner();
}
