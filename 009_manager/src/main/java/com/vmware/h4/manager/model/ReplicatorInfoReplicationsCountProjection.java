/*
 * Projection pairing a replicator entity with its replication count, filled by the ranking
 * queries.
 */
package com.vmware.h4.manager.model;

public interface ReplicatorInfoReplicationsCountProjection {
    
    public ReplicatorEntity getRtrInfo();
    
    public int getReplicationsCount();

}
