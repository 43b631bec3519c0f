// Stand-in for the cloud director API schema type VirtualHardwareSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardwareSectionType extends SectionType {
   private List<RASDType> item;
   public List<RASDType> getItem() { if (item == null) item = new ArrayList<>(); return item; }
}
