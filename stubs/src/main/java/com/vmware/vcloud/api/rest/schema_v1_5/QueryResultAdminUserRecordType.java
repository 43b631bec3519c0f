// Stand-in for the cloud director API schema type QueryResultAdminUserRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminUserRecordType extends QueryResultRecordType {
   private String org;
   private Boolean isEnabled;
   public String getOrg() { return org; }
   public void setOrg(String v) { this.org = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
