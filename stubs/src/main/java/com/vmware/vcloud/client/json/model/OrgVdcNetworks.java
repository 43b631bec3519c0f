// Stand-in for the cloud director JSON API model OrgVdcNetworks: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class OrgVdcNetworks {
   public final List<OrgVdcNetwork> values;
   public final int resultTotal;
   public final int page;
   public final int pageSize;
   public OrgVdcNetworks(List<OrgVdcNetwork> values, int resultTotal, int page, int pageSize) {
      this.values = values;
      this.resultTotal = resultTotal;
      this.page = page;
      this.pageSize = pageSize;
   }
}
