// Stand-in for the cloud director API schema type CreateVmParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class CreateVmParamsType {
   private String name;
   private VmType createVm;
   private ReferenceType vdc;
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public VmType getCreateVm() { return createVm; }
   public void setCreateVm(VmType v) { this.createVm = v; }
   public ReferenceType getVdc() { return vdc; }
   public void setVdc(ReferenceType v) { this.vdc = v; }
}
