// Stand-in for the cloud director API schema type QueryResultOrgVdcStorageProfileRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Each getter returns what its setter stored, or null if unset. The generated class binds these
 * fields to XML attributes with JAXB annotations; this one has none.
 */
public class QueryResultOrgVdcStorageProfileRecordType extends QueryResultRecordType {
   private Long storageLimitMB;
   private Long storageUsedMB;
   private String vdc;
   private Boolean isDefaultStorageProfile;
   private Boolean isEnabled;
   public Long getStorageLimitMB() { return storageLimitMB; }
   public void setStorageLimitMB(Long v) { this.storageLimitMB = v; }
   public Long getStorageUsedMB() { return storageUsedMB; }
   public void setStorageUsedMB(Long v) { this.storageUsedMB = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
   public Boolean isIsDefaultStorageProfile() { return isDefaultStorageProfile; }
   public void setIsDefaultStorageProfile(Boolean v) { this.isDefaultStorageProfile = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
