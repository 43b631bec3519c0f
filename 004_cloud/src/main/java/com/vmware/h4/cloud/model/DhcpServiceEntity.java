/*
 * Stores a vApp network's DHCP settings as flat embeddable columns, each prefixed with dhcp. The
 * API's nested IpRange is split into separate start and end address columns. The DhcpService
 * constructor copies an API object in, and toDhcpService rebuilds one from the columns. Boxed
 * types keep absent values as null through that round trip.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.DhcpService;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.IpRange;

import javax.persistence.Embeddable;

@Embeddable
public class DhcpServiceEntity {
   
   /**
    * Boolean and Integer rather than primitives, so an unset enable flag or lease time is stored
    * as null instead of false or 0.
    */
   private Boolean dhcpIsEnabled;
   private Integer dhcpDefaultLeaseTime;
   private Integer dhcpMaxLeaseTime;
   private String dhcpIpRangeStartAddress;
   private String dhcpIpRangeEndAddress;
   private String dhcpRouterIp;
   private String dhcpSubMask;
   private String dhcpPrimaryNameServer;
   private String dhcpSecondaryNameServer;
   private String dhcpDomainName;

   public DhcpServiceEntity() {    
   }
   
   /**
    * dhcpService itself must be non-null. A null ipRange leaves both range addresses null.
    */
   public DhcpServiceEntity(DhcpService dhcpService) {
      this.dhcpIsEnabled = dhcpService.isEnabled;
      this.dhcpDefaultLeaseTime = dhcpService.defaultLeaseTime;
      this.dhcpMaxLeaseTime = dhcpService.maxLeaseTime;
      if (dhcpService.ipRange != null) {
         this.dhcpIpRangeStartAddress = dhcpService.ipRange.startAddress;
         this.dhcpIpRangeEndAddress = dhcpService.ipRange.endAddress;
      }
      this.dhcpRouterIp = dhcpService.routerIp;
      this.dhcpSubMask = dhcpService.subMask;
      this.dhcpPrimaryNameServer = dhcpService.primaryNameServer;
      this.dhcpSecondaryNameServer = dhcpService.secondaryNameServer;
      this.dhcpDomainName = dhcpService.domainName;
   }
   
   /**
    * May return null, because the flag is a boxed Boolean copied as given.
    */
   public Boolean isEnabled() {
      return dhcpIsEnabled;
   }
   
   public void setEnabled(Boolean enabled) {
      this.dhcpIsEnabled = enabled;
   }
   
   public Integer getDefaultLeaseTime() {
      return dhcpDefaultLeaseTime;
   }
   
   public void setDefaultLeaseTime(Integer defaultLeaseTime) {
      this.dhcpDefaultLeaseTime = defaultLeaseTime;
   }
   
   public Integer getMaxLeaseTime() {
      return dhcpMaxLeaseTime;
   }
   
   public void setMaxLeaseTime(Integer maxLeaseTime) {
      this.dhcpMaxLeaseTime = maxLeaseTime;
   }
   
   public String getIpRangeStartAddress() {
      return dhcpIpRangeStartAddress;
   }
   
   public void setIpRangeStartAddress(String ipRangeStartAddress) {
      this.dhcpIpRangeStartAddress = ipRangeStartAddress;
   }
   
   public String getIpRangeEndAddress() {
      return dhcpIpRangeEndAddress;
   }
   
   public void setIpRangeEndAddress(String ipRangeEndAddress) {
      this.dhcpIpRangeEndAddress = ipRangeEndAddress;
   }
   
   public String getRouterIp() {
      return dhcpRouterIp;
   }
   
   public void setRouterIp(String routerIp) {
      this.dhcpRouterIp = routerIp;
   }
   
   public String getSubMask() {
      return dhcpSubMask;
   }
   
   public void setSubMask(String subMask) {
      this.dhcpSubMask = subMask;
   }
   
   public String getPrimaryNameServer() {
      return dhcpPrimaryNameServer;
   }
   
   public void setPrimaryNameServer(String primaryNameServer) {
      this.dhcpPrimaryNameServer = primaryNameServer;
   }
   
   public String getSecondaryNameServer() {
      return dhcpSecondaryNameServer;
   }
   
   public void setSecondaryNameServer(String secondaryNameServer) {
      this.dhcpSecondaryNameServer = secondaryNameServer;
   }
   
   public String getDomainName() {
      return dhcpDomainName;
   }
   
   public void setDomainName(String domainName) {
      this.dhcpDomainName = domainName;
   }

   
   public DhcpService toDhcpService() {
      IpRange ipRange = null;
      if (this.dhcpIpRangeStartAddress != null && this.dhcpIpRangeEndAddress != null) {
         ipRange = new IpRange(this.dhcpIpRangeStartAddress, this.dhcpIpRangeEndAddress);
      }
      return new DhcpService(this.dhcpIsEnabled, this.dhcpDefaultLeaseTime,
            this.dhcpMaxLeaseTime, ipRange, this.dhcpRouterIp, this.dhcpSubMask, this.dhcpPrimaryNameServer,
            this.dhcpSecondaryNameServer, this.dhcpDomainName);
   }
}
