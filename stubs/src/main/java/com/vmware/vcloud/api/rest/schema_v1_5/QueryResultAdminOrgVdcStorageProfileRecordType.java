// Stand-in for the cloud director API schema type QueryResultAdminOrgVdcStorageProfileRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminOrgVdcStorageProfileRecordType extends QueryResultRecordType {
   private Long storageLimitMB;
   private String storageProfileMoref;
   private Long storageUsedMB;
   private String vc;
   private String vdc;
   private Boolean isDefaultStorageProfile;
   private Boolean isEnabled;
   public Long getStorageLimitMB() { return storageLimitMB; }
   public void setStorageLimitMB(Long v) { this.storageLimitMB = v; }
   public String getStorageProfileMoref() { return storageProfileMoref; }
   public void setStorageProfileMoref(String v) { this.storageProfileMoref = v; }
   public Long getStorageUsedMB() { return storageUsedMB; }
   public void setStorageUsedMB(Long v) { this.storageUsedMB = v; }
   public String getVc() { return vc; }
   public void setVc(String v) { this.vc = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
   public Boolean isIsDefaultStorageProfile() { return isDefaultStorageProfile; }
   public void setIsDefaultStorageProfile(Boolean v) { this.isDefaultStorageProfile = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
