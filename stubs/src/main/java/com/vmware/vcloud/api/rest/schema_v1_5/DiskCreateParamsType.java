// Stand-in for the cloud director API schema type DiskCreateParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class DiskCreateParamsType {
   private DiskType disk;
   private ReferenceType vdcStorageProfile;
   public DiskType getDisk() { return disk; }
   public void setDisk(DiskType v) { this.disk = v; }
   public ReferenceType getVdcStorageProfile() { return vdcStorageProfile; }
   public void setVdcStorageProfile(ReferenceType v) { this.vdcStorageProfile = v; }
}
