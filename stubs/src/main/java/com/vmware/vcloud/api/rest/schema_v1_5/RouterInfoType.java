// Stand-in for the cloud director API schema type RouterInfoType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class RouterInfoType {
   private String externalIp;
   public String getExternalIp() { return externalIp; }
   public void setExternalIp(String v) { this.externalIp = v; }
}
