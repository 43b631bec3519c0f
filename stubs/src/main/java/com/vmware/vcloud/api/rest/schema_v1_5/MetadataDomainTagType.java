// Stand-in for the cloud director API schema type MetadataDomainTagType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataDomainTagType {
   private String value;
   private String visibility;
   public String getValue() { return value; }
   public void setValue(String v) { this.value = v; }
   public String getVisibility() { return visibility; }
   public void setVisibility(String v) { this.visibility = v; }
}
