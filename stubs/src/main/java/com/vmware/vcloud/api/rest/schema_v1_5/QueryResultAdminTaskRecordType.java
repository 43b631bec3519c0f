// Stand-in for the cloud director API schema type QueryResultAdminTaskRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminTaskRecordType extends QueryResultRecordType {
   private String status;
   private String object;
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public String getObject() { return object; }
   public void setObject(String v) { this.object = v; }
}
