// Stand-in for the cloud director API schema type ReplicationTrackingDiskSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.util.ArrayList;
import java.util.List;

public class ReplicationTrackingDiskSectionType extends SectionType {
   private List<ReplicationTrackingDiskSettingsType> replicationTrackingDiskSettings;
   public List<ReplicationTrackingDiskSettingsType> getReplicationTrackingDiskSettings() { if (replicationTrackingDiskSettings == null) replicationTrackingDiskSettings = new ArrayList<>(); return replicationTrackingDiskSettings; }
}
