// Stand-in for the cloud director API schema type FirewallRuleProtocols: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class FirewallRuleProtocols {
   private String other;
   private Boolean any;
   private Boolean icmp;
   private Boolean tcp;
   private Boolean udp;
   public String getOther() { return other; }
   public void setOther(String v) { this.other = v; }
   public Boolean isAny() { return any; }
   public void setAny(Boolean v) { this.any = v; }
   public Boolean isIcmp() { return icmp; }
   public void setIcmp(Boolean v) { this.icmp = v; }
   public Boolean isTcp() { return tcp; }
   public void setTcp(Boolean v) { this.tcp = v; }
   public Boolean isUdp() { return udp; }
   public void setUdp(Boolean v) { this.udp = v; }
}
