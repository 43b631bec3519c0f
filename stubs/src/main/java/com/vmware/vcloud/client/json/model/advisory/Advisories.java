// Stand-in for the cloud director JSON API model Advisories: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model.advisory;

import java.util.List;

public class Advisories {
   public final List<Advisory> values;
   public final int resultTotal;
   public final int page;
   public final int pageSize;
   public Advisories(List<Advisory> values, int resultTotal, int page, int pageSize) {
      this.values = values;
      this.resultTotal = resultTotal;
      this.page = page;
      this.pageSize = pageSize;
   }
}
