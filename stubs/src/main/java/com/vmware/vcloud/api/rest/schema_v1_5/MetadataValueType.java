// Stand-in for the cloud director API schema type MetadataValueType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataValueType {
   private MetadataDomainTagType domain;
   private MetadataTypedValue typedValue;
   public MetadataDomainTagType getDomain() { return domain; }
   public void setDomain(MetadataDomainTagType v) { this.domain = v; }
   public MetadataTypedValue getTypedValue() { return typedValue; }
   public void setTypedValue(MetadataTypedValue v) { this.typedValue = v; }
}
