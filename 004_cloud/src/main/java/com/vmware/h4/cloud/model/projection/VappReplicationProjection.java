/*
 * A plain value pair of a vApp replication id and its vApp name, set once.
 */
package com.vmware.h4.cloud.model.projection;

public class VappReplicationProjection {

    public final String replicationId;

    public final String vappName;


    public VappReplicationProjection(String replicationId, String vappName) {
        this.replicationId = replicationId;
        this.vappName = vappName;
    }

}
