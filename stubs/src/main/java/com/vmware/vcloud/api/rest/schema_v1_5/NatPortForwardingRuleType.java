// Stand-in for the cloud director API schema type NatPortForwardingRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NatPortForwardingRuleType {
   private String externalIpAddress;
   private Integer externalPort;
   private String internalIpAddress;
   private Integer internalPort;
   private String protocol;
   public String getExternalIpAddress() { return externalIpAddress; }
   public void setExternalIpAddress(String v) { this.externalIpAddress = v; }
   public Integer getExternalPort() { return externalPort; }
   public void setExternalPort(Integer v) { this.externalPort = v; }
   public String getInternalIpAddress() { return internalIpAddress; }
   public void setInternalIpAddress(String v) { this.internalIpAddress = v; }
   public Integer getInternalPort() { return internalPort; }
   public void setInternalPort(Integer v) { this.internalPort = v; }
   public String getProtocol() { return protocol; }
   public void setProtocol(String v) { this.protocol = v; }
}
