// Stand-in for the cloud director API schema type ReferenceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ReferenceType {
   private String href;
   private String id;
   private String name;
   private String type;
   public String getHref() { return href; }
   public void setHref(String v) { this.href = v; }
   public String getId() { return id; }
   public void setId(String v) { this.id = v; }
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public String getType() { return type; }
   public void setType(String v) { this.type = v; }
}
