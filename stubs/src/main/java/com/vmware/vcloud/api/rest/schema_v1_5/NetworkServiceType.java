// Stand-in for the cloud director API schema type NetworkServiceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NetworkServiceType {
   private Boolean isEnabled;
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
