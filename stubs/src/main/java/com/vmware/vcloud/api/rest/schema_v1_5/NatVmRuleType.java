// Stand-in for the cloud director API schema type NatVmRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NatVmRuleType {
   private String externalIpAddress;
   private Integer externalPort;
   private Integer internalPort;
   private String protocol;
   private String vAppScopedVmId;
   private Integer vmNicId;
   public String getExternalIpAddress() { return externalIpAddress; }
   public void setExternalIpAddress(String v) { this.externalIpAddress = v; }
   public Integer getExternalPort() { return externalPort; }
   public void setExternalPort(Integer v) { this.externalPort = v; }
   public Integer getInternalPort() { return internalPort; }
   public void setInternalPort(Integer v) { this.internalPort = v; }
   public String getProtocol() { return protocol; }
   public void setProtocol(String v) { this.protocol = v; }
   public String getVAppScopedVmId() { return vAppScopedVmId; }
   public void setVAppScopedVmId(String v) { this.vAppScopedVmId = v; }
   public Integer getVmNicId() { return vmNicId; }
   public void setVmNicId(Integer v) { this.vmNicId = v; }
}
