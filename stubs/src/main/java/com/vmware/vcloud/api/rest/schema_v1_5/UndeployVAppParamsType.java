// Stand-in for the cloud director API schema type UndeployVAppParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class UndeployVAppParamsType {
   private String undeployPowerAction;
   public String getUndeployPowerAction() { return undeployPowerAction; }
   public void setUndeployPowerAction(String v) { this.undeployPowerAction = v; }
}
