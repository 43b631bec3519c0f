// Stand-in for the cloud director API schema type DiskType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class DiskType extends ResourceEntityType {
   private OwnerType owner;
   private ReferenceType storageProfile;
   private Long sizeMb;
   private String busType;
   private String busSubType;
   public OwnerType getOwner() { return owner; }
   public void setOwner(OwnerType v) { this.owner = v; }
   public ReferenceType getStorageProfile() { return storageProfile; }
   public void setStorageProfile(ReferenceType v) { this.storageProfile = v; }
   public Long getSizeMb() { return sizeMb; }
   public void setSizeMb(Long v) { this.sizeMb = v; }
   public String getBusType() { return busType; }
   public void setBusType(String v) { this.busType = v; }
   public String getBusSubType() { return busSubType; }
   public void setBusSubType(String v) { this.busSubType = v; }
}
