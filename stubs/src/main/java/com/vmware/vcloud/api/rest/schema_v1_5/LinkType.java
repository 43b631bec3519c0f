// Stand-in for the cloud director API schema type LinkType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class LinkType extends ReferenceType {
   private String rel;
   public String getRel() { return rel; }
   public void setRel(String v) { this.rel = v; }
}
