// Stand-in for the cloud director API schema type QueryResultOrgVdcResourcePoolRelationRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultOrgVdcResourcePoolRelationRecordType extends QueryResultRecordType {
   private String vc;
   private String resourcePoolMoref;
   private String vdc;
   public String getResourcePoolMoref() { return resourcePoolMoref; }
   public void setResourcePoolMoref(String v) { this.resourcePoolMoref = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
   public String getVc() { return vc; }
   public void setVc(String v) { this.vc = v; }
}
