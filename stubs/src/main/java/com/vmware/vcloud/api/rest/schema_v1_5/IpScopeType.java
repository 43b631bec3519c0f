// Stand-in for the cloud director API schema type IpScopeType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class IpScopeType {
   private IpAddressesType allocatedIpAddresses;
   private String dns1;
   private String dns2;
   private String dnsSuffix;
   private String gateway;
   private IpRangesType ipRanges;
   private String netmask;
   private Boolean isEnabled;
   private Boolean isInherited;
   public IpAddressesType getAllocatedIpAddresses() { return allocatedIpAddresses; }
   public void setAllocatedIpAddresses(IpAddressesType v) { this.allocatedIpAddresses = v; }
   public String getDns1() { return dns1; }
   public void setDns1(String v) { this.dns1 = v; }
   public String getDns2() { return dns2; }
   public void setDns2(String v) { this.dns2 = v; }
   public String getDnsSuffix() { return dnsSuffix; }
   public void setDnsSuffix(String v) { this.dnsSuffix = v; }
   public String getGateway() { return gateway; }
   public void setGateway(String v) { this.gateway = v; }
   public IpRangesType getIpRanges() { return ipRanges; }
   public void setIpRanges(IpRangesType v) { this.ipRanges = v; }
   public String getNetmask() { return netmask; }
   public void setNetmask(String v) { this.netmask = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
   public Boolean isIsInherited() { return isInherited; }
   public void setIsInherited(Boolean v) { this.isInherited = v; }
}
