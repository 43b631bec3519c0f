// Stand-in for the cloud director JSON API model EdgeGateway: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class EdgeGateway {
   public final String id;
   public final String name;
   public final EntityRef orgRef;
   public final EntityRef orgVdc;
   public final EntityRef ownerRef;
   public final EdgeGatewayBacking gatewayBacking;
   public final List<EdgeGateway.EdgeGatewayUplink> edgeGatewayUplinks;
   public EdgeGateway(String id, String name, EntityRef orgRef, EntityRef orgVdc, EntityRef ownerRef, EdgeGatewayBacking gatewayBacking, List<EdgeGateway.EdgeGatewayUplink> edgeGatewayUplinks) {
      this.id = id;
      this.name = name;
      this.orgRef = orgRef;
      this.orgVdc = orgVdc;
      this.ownerRef = ownerRef;
      this.gatewayBacking = gatewayBacking;
      this.edgeGatewayUplinks = edgeGatewayUplinks;
   }
   public static class EdgeGatewayUplink {
      public final String uplinkId;
      public final String uplinkName;
      public final EdgeGatewaySubnets subnets;
      public final Boolean usingIpSpace;
      public EdgeGatewayUplink(String uplinkId, String uplinkName, EdgeGatewaySubnets subnets, Boolean usingIpSpace) {
         this.uplinkId = uplinkId;
         this.uplinkName = uplinkName;
         this.subnets = subnets;
         this.usingIpSpace = usingIpSpace;
      }
   }
}
