// Stand-in for the cloud director API schema type IpScopesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class IpScopesType {
   private List<IpScopeType> ipScope;
   public List<IpScopeType> getIpScope() { if (ipScope == null) ipScope = new ArrayList<>(); return ipScope; }
}
