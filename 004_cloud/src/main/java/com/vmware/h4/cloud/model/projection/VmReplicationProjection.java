/*
 * A plain value pair of a VM replication id and VM name, fixed at construction.
 */
package com.vmware.h4.cloud.model.projection;

public class VmReplicationProjection {

    public final String replicationId;

    public final String vmName;


    public VmReplicationProjection(String replicationId, String vmName) {
        this.replicationId = replicationId;
        this.vmName = vmName;
    }

}
