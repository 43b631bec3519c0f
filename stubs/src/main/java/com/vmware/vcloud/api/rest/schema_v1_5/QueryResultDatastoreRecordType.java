// Stand-in for the cloud director API schema type QueryResultDatastoreRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Getters hand back exactly what the setters stored, or null if unset. The generated class instead
 * maps these fields to XML attributes through JAXB annotations.
 */
public class QueryResultDatastoreRecordType extends QueryResultRecordType {
   private Boolean isEnabled;
   private String moref;
   private Long provisionedStorageMB;
   private Long storageMB;
   private Long storageUsedMB;
   private String vc;
   public String getMoref() { return moref; }
   public void setMoref(String v) { this.moref = v; }
   public Long getProvisionedStorageMB() { return provisionedStorageMB; }
   public void setProvisionedStorageMB(Long v) { this.provisionedStorageMB = v; }
   public Long getStorageMB() { return storageMB; }
   public void setStorageMB(Long v) { this.storageMB = v; }
   public Long getStorageUsedMB() { return storageUsedMB; }
   public void setStorageUsedMB(Long v) { this.storageUsedMB = v; }
   public String getVc() { return vc; }
   public void setVc(String v) { this.vc = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
