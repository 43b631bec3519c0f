// Stand-in for the cloud director API schema type VmSelectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class VmSelectionType {
   private String ipType;
   private String vAppScopedVmId;
   private Integer vmNicId;
   public String getIpType() { return ipType; }
   public void setIpType(String v) { this.ipType = v; }
   public String getVAppScopedVmId() { return vAppScopedVmId; }
   public void setVAppScopedVmId(String v) { this.vAppScopedVmId = v; }
   public Integer getVmNicId() { return vmNicId; }
   public void setVmNicId(Integer v) { this.vmNicId = v; }
}
