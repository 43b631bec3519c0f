// Stand-in for the cloud director JSON API model EdgeGatewaySubnet: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class EdgeGatewaySubnet {
   public final String gateway;
   public final Integer prefixLength;
   public final IpRanges ipRanges;
   public final String primaryIp;
   public EdgeGatewaySubnet(String gateway, Integer prefixLength, IpRanges ipRanges, String primaryIp) {
      this.gateway = gateway;
      this.prefixLength = prefixLength;
      this.ipRanges = ipRanges;
      this.primaryIp = primaryIp;
   }
}
