// Stand-in for the cloud director API schema type QueryResultCatalogRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultCatalogRecordType extends QueryResultRecordType {
   private String orgName;
   public String getOrgName() { return orgName; }
   public void setOrgName(String v) { this.orgName = v; }
}
