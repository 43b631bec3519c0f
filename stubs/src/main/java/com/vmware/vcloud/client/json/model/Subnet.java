// Stand-in for the cloud director JSON API model Subnet: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class Subnet {
   public final String gateway;
   public final Integer prefixLength;
   public final IpRanges ipRanges;
   public Subnet(String gateway, Integer prefixLength, IpRanges ipRanges) {
      this.gateway = gateway;
      this.prefixLength = prefixLength;
      this.ipRanges = ipRanges;
   }
}
