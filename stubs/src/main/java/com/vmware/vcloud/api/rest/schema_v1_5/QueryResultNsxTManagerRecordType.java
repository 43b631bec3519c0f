// Stand-in for the cloud director API schema type QueryResultNsxTManagerRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultNsxTManagerRecordType extends QueryResultRecordType {
   private String version;
   public String getVersion() { return version; }
   public void setVersion(String v) { this.version = v; }
}
