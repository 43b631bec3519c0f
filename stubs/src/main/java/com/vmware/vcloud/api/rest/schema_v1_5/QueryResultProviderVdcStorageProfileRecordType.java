// Stand-in for the cloud director API schema type QueryResultProviderVdcStorageProfileRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Getters return only what the setters stored, or null if never set. Unlike the schema-generated
 * class, no JAXB annotations map these fields to XML attributes.
 */
public class QueryResultProviderVdcStorageProfileRecordType extends QueryResultRecordType {
   private String providerVdc;
   private String storageProfileMoref;
   private Long storageTotalMB;
   private Long storageUsedMB;
   private String vc;
   private Boolean isEnabled;
   public String getProviderVdc() { return providerVdc; }
   public void setProviderVdc(String v) { this.providerVdc = v; }
   public String getStorageProfileMoref() { return storageProfileMoref; }
   public void setStorageProfileMoref(String v) { this.storageProfileMoref = v; }
   public Long getStorageTotalMB() { return storageTotalMB; }
   public void setStorageTotalMB(Long v) { this.storageTotalMB = v; }
   public Long getStorageUsedMB() { return storageUsedMB; }
   public void setStorageUsedMB(Long v) { this.storageUsedMB = v; }
   public String getVc() { return vc; }
   public void setVc(String v) { this.vc = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
