// Stand-in for the cloud director API schema type QueryResultCellRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultCellRecordType extends QueryResultRecordType {
   private String primaryIp;
   private String version;
   private Integer isActive;
   public String getPrimaryIp() { return primaryIp; }
   public void setPrimaryIp(String v) { this.primaryIp = v; }
   public String getVersion() { return version; }
   public void setVersion(String v) { this.version = v; }
   public Integer getIsActive() { return isActive; }
   public void setIsActive(Integer v) { this.isActive = v; }
}
