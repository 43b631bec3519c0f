// Stand-in for the cloud director API schema type DiskSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class DiskSettingsType {
   private String diskId;
   private Boolean overrideVmDefault;
   private ReferenceType storageProfile;
   private Long sizeMb;
   public String getDiskId() { return diskId; }
   public void setDiskId(String v) { this.diskId = v; }
   public Boolean isOverrideVmDefault() { return overrideVmDefault; }
   public void setOverrideVmDefault(Boolean v) { this.overrideVmDefault = v; }
   public ReferenceType getStorageProfile() { return storageProfile; }
   public void setStorageProfile(ReferenceType v) { this.storageProfile = v; }
   public Long getSizeMb() { return sizeMb; }
   public void setSizeMb(Long v) { this.sizeMb = v; }
}
