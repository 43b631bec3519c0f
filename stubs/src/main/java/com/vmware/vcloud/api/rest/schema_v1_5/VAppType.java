// Stand-in for the cloud director API schema type VAppType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class VAppType extends AbstractVAppType {
   private VAppChildrenType children;
   private OwnerType owner;
   private Boolean autoNature;
   private Boolean inMaintenanceMode;
   public VAppChildrenType getChildren() { return children; }
   public void setChildren(VAppChildrenType v) { this.children = v; }
   public OwnerType getOwner() { return owner; }
   public void setOwner(OwnerType v) { this.owner = v; }
   public Boolean isAutoNature() { return autoNature; }
   public void setAutoNature(Boolean v) { this.autoNature = v; }
   public Boolean isInMaintenanceMode() { return inMaintenanceMode; }
   public void setInMaintenanceMode(Boolean v) { this.inMaintenanceMode = v; }
}
