// Stand-in for the cloud director API schema type MetadataEntryType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataEntryType {
   private MetadataDomainTagType domain;
   private String key;
   private String type;
   private MetadataTypedValue typedValue;
   public MetadataDomainTagType getDomain() { return domain; }
   public void setDomain(MetadataDomainTagType v) { this.domain = v; }
   public String getKey() { return key; }
   public void setKey(String v) { this.key = v; }
   public String getType() { return type; }
   public void setType(String v) { this.type = v; }
   public MetadataTypedValue getTypedValue() { return typedValue; }
   public void setTypedValue(MetadataTypedValue v) { this.typedValue = v; }
}
