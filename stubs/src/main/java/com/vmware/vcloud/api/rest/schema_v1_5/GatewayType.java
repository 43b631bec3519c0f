// Stand-in for the cloud director API schema type GatewayType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GatewayType extends EntityType {
   private GatewayBackingRefType gatewayBackingRef;
   public GatewayBackingRefType getGatewayBackingRef() { return gatewayBackingRef; }
   public void setGatewayBackingRef(GatewayBackingRefType v) { this.gatewayBackingRef = v; }
}
