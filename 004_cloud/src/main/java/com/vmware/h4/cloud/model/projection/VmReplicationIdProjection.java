package com.vmware.h4.cloud.model.projection;

/**
 * Projection for the cloud and manager IDs of a VM replication.
 */
public interface VmReplicationIdProjection {
    /**
     * Both IDs of the same replication, returned side by side.
     */
    String getCloudReplicationId();
    String getManagerReplicationId();
}
