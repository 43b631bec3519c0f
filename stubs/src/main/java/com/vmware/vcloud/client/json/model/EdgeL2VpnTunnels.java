// Stand-in for the cloud director JSON API model EdgeL2VpnTunnels: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class EdgeL2VpnTunnels {
   public final List<EdgeL2VpnTunnel> values;
   public final int resultTotal;
   public EdgeL2VpnTunnels(List<EdgeL2VpnTunnel> values, int resultTotal) {
      this.values = values;
      this.resultTotal = resultTotal;
   }
}
