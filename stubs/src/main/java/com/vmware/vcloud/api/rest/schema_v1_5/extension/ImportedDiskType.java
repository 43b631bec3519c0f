// Stand-in for the cloud director API schema type ImportedDiskType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class ImportedDiskType {
   private String instanceId;
   private com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType vdcStorageProfile;
   public String getInstanceId() { return instanceId; }
   public void setInstanceId(String v) { this.instanceId = v; }
   public com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType getVdcStorageProfile() { return vdcStorageProfile; }
   public void setVdcStorageProfile(com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType v) { this.vdcStorageProfile = v; }
}
