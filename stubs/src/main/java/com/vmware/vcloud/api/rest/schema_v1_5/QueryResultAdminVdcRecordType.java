// Stand-in for the cloud director API schema type QueryResultAdminVdcRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminVdcRecordType extends QueryResultOrgVdcRecordType {
   private String networkProviderType;
   private String org;
   private String providerVdc;
   private Boolean isThinProvisioned;
   public String getNetworkProviderType() { return networkProviderType; }
   public void setNetworkProviderType(String v) { this.networkProviderType = v; }
   public String getOrg() { return org; }
   public void setOrg(String v) { this.org = v; }
   public String getProviderVdc() { return providerVdc; }
   public void setProviderVdc(String v) { this.providerVdc = v; }
   public Boolean isIsThinProvisioned() { return isThinProvisioned; }
   public void setIsThinProvisioned(Boolean v) { this.isThinProvisioned = v; }
}
