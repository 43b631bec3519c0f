// Stand-in for the cloud director API schema type QueryResultAdminDiskRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminDiskRecordType extends QueryResultRecordType {
   private String description;
   private String vdc;
   private String datastore;
   private Long sizeMb;
   private String storageProfile;
   public String getDatastore() { return datastore; }
   public void setDatastore(String v) { this.datastore = v; }
   public Long getSizeMb() { return sizeMb; }
   public void setSizeMb(Long v) { this.sizeMb = v; }
   public String getStorageProfile() { return storageProfile; }
   public void setStorageProfile(String v) { this.storageProfile = v; }
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
}
