// Stand-in for the cloud director API schema type QueryResultAdminServiceRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminServiceRecordType extends QueryResultRecordType {
   private String namespace;
   public String getNamespace() { return namespace; }
   public void setNamespace(String v) { this.namespace = v; }
}
