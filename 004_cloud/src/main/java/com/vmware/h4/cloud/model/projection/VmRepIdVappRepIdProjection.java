package com.vmware.h4.cloud.model.projection;

/**
 * Projections for VM replication related to VAPP replication.
 */
public interface VmRepIdVappRepIdProjection {
    /**
     * Maps a VM replication ID to the vApp replication it belongs to.
     */
    String getVmReplicationId();
    String getVappReplicationId();
}
