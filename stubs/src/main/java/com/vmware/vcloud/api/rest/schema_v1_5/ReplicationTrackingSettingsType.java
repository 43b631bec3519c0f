// Stand-in for the cloud director API schema type ReplicationTrackingSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ReplicationTrackingSettingsType {
   private String replicationTrackingVmState;
   public String getReplicationTrackingVmState() { return replicationTrackingVmState; }
   public void setReplicationTrackingVmState(String v) { this.replicationTrackingVmState = v; }
}
