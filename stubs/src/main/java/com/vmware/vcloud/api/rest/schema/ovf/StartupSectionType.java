// Stand-in for the cloud director API schema type StartupSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

import java.util.ArrayList;
import java.util.List;

public class StartupSectionType extends SectionType {
   private List<StartupSectionItem> item;
   public List<StartupSectionItem> getItem() { if (item == null) item = new ArrayList<>(); return item; }
}
