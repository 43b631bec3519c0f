// Stand-in for the cloud director API schema type VAppTemplateChildrenType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class VAppTemplateChildrenType {
   private List<VAppTemplateType> vm;
   public List<VAppTemplateType> getVm() { if (vm == null) vm = new ArrayList<>(); return vm; }
}
