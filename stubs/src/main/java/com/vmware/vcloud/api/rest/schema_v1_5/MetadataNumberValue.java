// Stand-in for the cloud director API schema type MetadataNumberValue: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataNumberValue extends MetadataTypedValue {
   private Long value;
   public Long getValue() { return value; }
   public void setValue(Long v) { this.value = v; }
}
