// Stand-in for the cloud director API schema type VAppChildrenType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class VAppChildrenType {
   private List<VmType> vm;
   private List<VAppType> vApp;
   public List<VmType> getVm() { if (vm == null) vm = new ArrayList<>(); return vm; }
   public List<VAppType> getVApp() { if (vApp == null) vApp = new ArrayList<>(); return vApp; }
}
