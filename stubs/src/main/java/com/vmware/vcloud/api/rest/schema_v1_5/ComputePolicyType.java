// Stand-in for the cloud director API schema type ComputePolicyType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ComputePolicyType {
   private ReferenceType vmPlacementPolicy;
   private ReferenceType vmSizingPolicy;
   public ReferenceType getVmPlacementPolicy() { return vmPlacementPolicy; }
   public void setVmPlacementPolicy(ReferenceType v) { this.vmPlacementPolicy = v; }
   public ReferenceType getVmSizingPolicy() { return vmSizingPolicy; }
   public void setVmSizingPolicy(ReferenceType v) { this.vmSizingPolicy = v; }
}
