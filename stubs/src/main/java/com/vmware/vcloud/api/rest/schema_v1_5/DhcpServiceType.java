// Stand-in for the cloud director API schema type DhcpServiceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class DhcpServiceType extends NetworkServiceType {
   private Integer defaultLeaseTime;
   private String domainName;
   private IpRangeType ipRange;
   private Integer maxLeaseTime;
   private String primaryNameServer;
   private String routerIp;
   private String secondaryNameServer;
   private String subMask;
   public Integer getDefaultLeaseTime() { return defaultLeaseTime; }
   public void setDefaultLeaseTime(Integer v) { this.defaultLeaseTime = v; }
   public String getDomainName() { return domainName; }
   public void setDomainName(String v) { this.domainName = v; }
   public IpRangeType getIpRange() { return ipRange; }
   public void setIpRange(IpRangeType v) { this.ipRange = v; }
   public Integer getMaxLeaseTime() { return maxLeaseTime; }
   public void setMaxLeaseTime(Integer v) { this.maxLeaseTime = v; }
   public String getPrimaryNameServer() { return primaryNameServer; }
   public void setPrimaryNameServer(String v) { this.primaryNameServer = v; }
   public String getRouterIp() { return routerIp; }
   public void setRouterIp(String v) { this.routerIp = v; }
   public String getSecondaryNameServer() { return secondaryNameServer; }
   public void setSecondaryNameServer(String v) { this.secondaryNameServer = v; }
   public String getSubMask() { return subMask; }
   public void setSubMask(String v) { this.subMask = v; }
}
