// Stand-in for the cloud director JSON API model EdgeGatewaySubnets: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class EdgeGatewaySubnets {
   public final List<EdgeGatewaySubnet> values;
   public EdgeGatewaySubnets(List<EdgeGatewaySubnet> values) {
      this.values = values;
   }
}
