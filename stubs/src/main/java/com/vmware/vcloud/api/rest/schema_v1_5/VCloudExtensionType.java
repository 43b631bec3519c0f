// Stand-in for the cloud director API schema type VCloudExtensionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class VCloudExtensionType {
   private List<Object> any;
   public List<Object> getAny() { if (any == null) any = new ArrayList<>(); return any; }
}
