// Stand-in for the cloud director API schema type ComputeResourceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ComputeResourceType {
   private Long configured;
   public Long getConfigured() { return configured; }
   public void setConfigured(Long v) { this.configured = v; }
   public void setConfigured(long v) { this.configured = v; }
}
