// Stand-in for the cloud director API schema type MetadataStringValue: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataStringValue extends MetadataTypedValue {
   private String value;
   public String getValue() { return value; }
   public void setValue(String v) { this.value = v; }
}
