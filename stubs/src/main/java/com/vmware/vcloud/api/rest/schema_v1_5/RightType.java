// Stand-in for the cloud director API schema type RightType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class RightType extends EntityType {
   private String rightType;
   private String bundleKey;
   private String category;
   private String serviceNamespace;
   public String getRightType() { return rightType; }
   public void setRightType(String v) { this.rightType = v; }
   public String getBundleKey() { return bundleKey; }
   public void setBundleKey(String v) { this.bundleKey = v; }
   public String getCategory() { return category; }
   public void setCategory(String v) { this.category = v; }
   public String getServiceNamespace() { return serviceNamespace; }
   public void setServiceNamespace(String v) { this.serviceNamespace = v; }
}
