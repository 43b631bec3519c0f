// Stand-in for the cloud director JSON API model EdgeGateways: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class EdgeGateways {
   public final List<EdgeGateway> values;
   public final int resultTotal;
   public final int page;
   public final int pageSize;
   public EdgeGateways(List<EdgeGateway> values, int resultTotal, int page, int pageSize) {
      this.values = values;
      this.resultTotal = resultTotal;
      this.page = page;
      this.pageSize = pageSize;
   }
}
