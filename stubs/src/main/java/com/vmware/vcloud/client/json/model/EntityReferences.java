// Stand-in for the cloud director JSON API model EntityReferences: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class EntityReferences {
   public final List<EntityReference> values;
   public final int resultTotal;
   public final int page;
   public final int pageSize;
   public final int pageCount;
   public EntityReferences(List<EntityReference> values, int resultTotal, int page, int pageSize, int pageCount) {
      this.values = values;
      this.resultTotal = resultTotal;
      this.page = page;
      this.pageSize = pageSize;
      this.pageCount = pageCount;
   }
}
