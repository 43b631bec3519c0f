// Stand-in for the cloud director API schema type QueryResultAdminCatalogItemRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminCatalogItemRecordType extends QueryResultCatalogItemRecordType {
   private String owner;
   private String vdcName;
   public String getOwner() { return owner; }
   public void setOwner(String v) { this.owner = v; }
   public String getVdcName() { return vdcName; }
   public void setVdcName(String v) { this.vdcName = v; }
}
