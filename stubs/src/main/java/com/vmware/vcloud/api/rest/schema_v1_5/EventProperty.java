// Stand-in for the cloud director API schema type EventProperty: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class EventProperty {
   private String name;
   private String value;
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public String getValue() { return value; }
   public void setValue(String v) { this.value = v; }
}
