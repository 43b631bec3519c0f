// Stand-in for the cloud director API schema type ServiceRightsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class ServiceRightsType {
   private List<ReferenceType> right;
   public List<ReferenceType> getRight() { if (right == null) right = new ArrayList<>(); return right; }
}
