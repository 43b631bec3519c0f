// Stand-in for the cloud director API schema type ComposeVAppParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ComposeVAppParamsType {
   private String name;
   private String description;
   private Boolean powerOn;
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public Boolean isPowerOn() { return powerOn; }
   public void setPowerOn(Boolean v) { this.powerOn = v; }
}
