// Stand-in for the cloud director API schema type NatOneToOneBasicRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NatOneToOneBasicRuleType {
   private String externalIpAddress;
   private String internalIpAddress;
   private String mappingMode;
   public String getExternalIpAddress() { return externalIpAddress; }
   public void setExternalIpAddress(String v) { this.externalIpAddress = v; }
   public String getInternalIpAddress() { return internalIpAddress; }
   public void setInternalIpAddress(String v) { this.internalIpAddress = v; }
   public String getMappingMode() { return mappingMode; }
   public void setMappingMode(String v) { this.mappingMode = v; }
}
