// Stand-in for the cloud director JSON API model OrgVdcNetwork: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class OrgVdcNetwork {
   public final String id;
   public final String name;
   public final EntityRef orgVdc;
   public final OrgVdcNetwork.Connection connection;
   public final Subnets subnets;
   public final OrgVdcNetwork.BackingNetworkType backingNetworkType;
   public OrgVdcNetwork(String id, String name, EntityRef orgVdc, OrgVdcNetwork.Connection connection, Subnets subnets, OrgVdcNetwork.BackingNetworkType backingNetworkType) {
      this.id = id;
      this.name = name;
      this.orgVdc = orgVdc;
      this.connection = connection;
      this.subnets = subnets;
      this.backingNetworkType = backingNetworkType;
   }
   public static class Connection {
      public final EntityRef routerRef;
      public final String connectionType;
      public Connection(EntityRef routerRef, String connectionType) {
         this.routerRef = routerRef;
         this.connectionType = connectionType;
      }
   }
   public enum BackingNetworkType {
      DV_PORTGROUP, VIRTUAL_WIRE, OPAQUE_NETWORK, NSXT_FIXED_SEGMENT, NSXT_FLEXIBLE_SEGMENT, IMPORTED_T_LOGICAL_SWITCH;
   }
}
