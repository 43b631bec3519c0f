// Stand-in for the cloud director API schema type NatOneToOneVmRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NatOneToOneVmRuleType {
   private String externalIpAddress;
   private String mappingMode;
   private String vAppScopedVmId;
   private Integer vmNicId;
   public String getExternalIpAddress() { return externalIpAddress; }
   public void setExternalIpAddress(String v) { this.externalIpAddress = v; }
   public String getMappingMode() { return mappingMode; }
   public void setMappingMode(String v) { this.mappingMode = v; }
   public String getVAppScopedVmId() { return vAppScopedVmId; }
   public void setVAppScopedVmId(String v) { this.vAppScopedVmId = v; }
   public Integer getVmNicId() { return vmNicId; }
   public void setVmNicId(Integer v) { this.vmNicId = v; }
}
