// Stand-in for the cloud director API schema type ResourceEntityType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ResourceEntityType extends EntityType {
   private Integer status;
   public Integer getStatus() { return status; }
   public void setStatus(Integer v) { this.status = v; }
}
