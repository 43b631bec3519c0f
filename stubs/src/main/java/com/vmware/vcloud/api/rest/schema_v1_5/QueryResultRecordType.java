// Stand-in for the cloud director API schema type QueryResultRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultRecordType {
   private String href;
   private String id;
   private String name;
   public String getHref() { return href; }
   public void setHref(String v) { this.href = v; }
   public String getId() { return id; }
   public void setId(String v) { this.id = v; }
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
}
