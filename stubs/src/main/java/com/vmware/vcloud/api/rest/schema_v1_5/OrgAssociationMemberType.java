// Stand-in for the cloud director API schema type OrgAssociationMemberType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class OrgAssociationMemberType {
   private String siteId;
   private String orgId;
   private String orgName;
   public String getSiteId() { return siteId; }
   public void setSiteId(String v) { this.siteId = v; }
   public String getOrgId() { return orgId; }
   public void setOrgId(String v) { this.orgId = v; }
   public String getOrgName() { return orgName; }
   public void setOrgName(String v) { this.orgName = v; }
}
