// Stand-in for the cloud director JSON API model StretchedNetwork: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class StretchedNetwork {
   public final EntityRef networkRef;
   public final Integer tunnelId;
   public StretchedNetwork(EntityRef networkRef, Integer tunnelId) {
      this.networkRef = networkRef;
      this.tunnelId = tunnelId;
   }
}
