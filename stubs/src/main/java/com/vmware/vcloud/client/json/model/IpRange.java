// Stand-in for the cloud director JSON API model IpRange: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class IpRange {
   public final String startAddress;
   public final String endAddress;
   public IpRange(String startAddress, String endAddress) {
      this.startAddress = startAddress;
      this.endAddress = endAddress;
   }
}
