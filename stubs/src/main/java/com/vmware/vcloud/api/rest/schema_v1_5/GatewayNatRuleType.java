// Stand-in for the cloud director API schema type GatewayNatRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GatewayNatRuleType {
   private String icmpSubType;
   private String originalIp;
   private String originalPort;
   private String protocol;
   private String translatedIp;
   private String translatedPort;
   public String getIcmpSubType() { return icmpSubType; }
   public void setIcmpSubType(String v) { this.icmpSubType = v; }
   public String getOriginalIp() { return originalIp; }
   public void setOriginalIp(String v) { this.originalIp = v; }
   public String getOriginalPort() { return originalPort; }
   public void setOriginalPort(String v) { this.originalPort = v; }
   public String getProtocol() { return protocol; }
   public void setProtocol(String v) { this.protocol = v; }
   public String getTranslatedIp() { return translatedIp; }
   public void setTranslatedIp(String v) { this.translatedIp = v; }
   public String getTranslatedPort() { return translatedPort; }
   public void setTranslatedPort(String v) { this.translatedPort = v; }
}
