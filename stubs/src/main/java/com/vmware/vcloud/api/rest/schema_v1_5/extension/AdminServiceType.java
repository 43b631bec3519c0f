// Stand-in for the cloud director API schema type AdminServiceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class AdminServiceType extends com.vmware.vcloud.api.rest.schema_v1_5.EntityType {
   private String exchange;
   private String namespace;
   private String routingKey;
   public String getExchange() { return exchange; }
   public void setExchange(String v) { this.exchange = v; }
   public String getNamespace() { return namespace; }
   public void setNamespace(String v) { this.namespace = v; }
   public String getRoutingKey() { return routingKey; }
   public void setRoutingKey(String v) { this.routingKey = v; }
}
