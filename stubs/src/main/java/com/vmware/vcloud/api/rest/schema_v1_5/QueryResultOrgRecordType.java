// Stand-in for the cloud director API schema type QueryResultOrgRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultOrgRecordType extends QueryResultRecordType {
   private String displayName;
   private Boolean isEnabled;
   public String getDisplayName() { return displayName; }
   public void setDisplayName(String v) { this.displayName = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
