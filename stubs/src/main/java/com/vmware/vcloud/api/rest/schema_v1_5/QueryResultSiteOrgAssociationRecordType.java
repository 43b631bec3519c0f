// Stand-in for the cloud director API schema type QueryResultSiteOrgAssociationRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultSiteOrgAssociationRecordType extends QueryResultRecordType {
   private String associateOrgName;
   private String localOrgId;
   private String associateSiteId;
   public String getAssociateOrgName() { return associateOrgName; }
   public void setAssociateOrgName(String v) { this.associateOrgName = v; }
   public String getLocalOrgId() { return localOrgId; }
   public void setLocalOrgId(String v) { this.localOrgId = v; }
   public String getAssociateSiteId() { return associateSiteId; }
   public void setAssociateSiteId(String v) { this.associateSiteId = v; }
}
