// Stand-in for the cloud director API schema type RasdItemsListType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.RASDType;
import java.util.ArrayList;
import java.util.List;

public class RasdItemsListType {
   private List<RASDType> item;
   public List<RASDType> getItem() { if (item == null) item = new ArrayList<>(); return item; }
}
