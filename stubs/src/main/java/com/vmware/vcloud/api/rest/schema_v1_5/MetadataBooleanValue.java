// Stand-in for the cloud director API schema type MetadataBooleanValue: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataBooleanValue extends MetadataTypedValue {
   private Boolean value;
   public Boolean isValue() { return value; }
   public void setValue(Boolean v) { this.value = v; }
}
