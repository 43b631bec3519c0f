// Stand-in for the cloud director API schema type DatastoreType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class DatastoreType extends com.vmware.vcloud.api.rest.schema_v1_5.EntityType {
   private Double provisionedSpaceMb;
   private Double requestedStorageMb;
   private Double totalCapacityMb;
   private String type;
   private Double usedCapacityMb;
   private Double usedCapacityPercent;
   private VimObjectRefType vimObjectRef;
   public Double getProvisionedSpaceMb() { return provisionedSpaceMb; }
   public void setProvisionedSpaceMb(Double v) { this.provisionedSpaceMb = v; }
   public Double getRequestedStorageMb() { return requestedStorageMb; }
   public void setRequestedStorageMb(Double v) { this.requestedStorageMb = v; }
   public Double getTotalCapacityMb() { return totalCapacityMb; }
   public void setTotalCapacityMb(Double v) { this.totalCapacityMb = v; }
   public String getType() { return type; }
   public void setType(String v) { this.type = v; }
   public Double getUsedCapacityMb() { return usedCapacityMb; }
   public void setUsedCapacityMb(Double v) { this.usedCapacityMb = v; }
   public Double getUsedCapacityPercent() { return usedCapacityPercent; }
   public void setUsedCapacityPercent(Double v) { this.usedCapacityPercent = v; }
   public VimObjectRefType getVimObjectRef() { return vimObjectRef; }
   public void setVimObjectRef(VimObjectRefType v) { this.vimObjectRef = v; }
}
