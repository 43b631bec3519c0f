// Stand-in for the cloud director API schema type QueryResultResourcePoolRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultResourcePoolRecordType extends QueryResultRecordType {
   private String providerVdc;
   private Boolean isEnabled;
   private String moref;
   private String vc;
   private String resourcePoolMoref;
   public String getMoref() { return moref; }
   public void setMoref(String v) { this.moref = v; }
   public String getVc() { return vc; }
   public void setVc(String v) { this.vc = v; }
   public String getResourcePoolMoref() { return resourcePoolMoref; }
   public void setResourcePoolMoref(String v) { this.resourcePoolMoref = v; }
   public String getProviderVdc() { return providerVdc; }
   public void setProviderVdc(String v) { this.providerVdc = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
