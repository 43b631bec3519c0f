// Stand-in for the cloud director JSON API model EdgeGatewayBacking: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class EdgeGatewayBacking {
   public final EdgeGatewayBacking.GatewayType gatewayType;
   public final String backingId;
   public EdgeGatewayBacking(EdgeGatewayBacking.GatewayType gatewayType, String backingId) {
      this.gatewayType = gatewayType;
      this.backingId = backingId;
   }
   public enum GatewayType {
      NSXV_BACKED, NSXT_BACKED, NSXT_IMPORTED;
   }
}
