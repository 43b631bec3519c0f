// Stand-in for the cloud director API schema type OwnerType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class OwnerType {
   private ReferenceType user;
   public ReferenceType getUser() { return user; }
   public void setUser(ReferenceType v) { this.user = v; }
}
