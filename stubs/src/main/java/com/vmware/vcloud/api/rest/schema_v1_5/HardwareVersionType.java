// Stand-in for the cloud director API schema type HardwareVersionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class HardwareVersionType {
   private String content;
   public String getContent() { return content; }
   public void setContent(String v) { this.content = v; }
}
