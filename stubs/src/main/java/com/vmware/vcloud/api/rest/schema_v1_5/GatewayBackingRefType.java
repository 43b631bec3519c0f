// Stand-in for the cloud director API schema type GatewayBackingRefType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GatewayBackingRefType {
   private ReferenceType vCRef;
   public ReferenceType getVCRef() { return vCRef; }
   public void setVCRef(ReferenceType v) { this.vCRef = v; }
}
