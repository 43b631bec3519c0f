// Stand-in for the cloud director API schema type QueryResultAdminVMRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminVMRecordType extends QueryResultVMRecordType {
   private String gcStatus;
   private Integer hardwareVersion;
   private String moref;
   private String vc;
   private Boolean isVAppTemplate;
   public String getGcStatus() { return gcStatus; }
   public void setGcStatus(String v) { this.gcStatus = v; }
   public Integer getHardwareVersion() { return hardwareVersion; }
   public void setHardwareVersion(Integer v) { this.hardwareVersion = v; }
   public String getMoref() { return moref; }
   public void setMoref(String v) { this.moref = v; }
   public String getVc() { return vc; }
   public void setVc(String v) { this.vc = v; }
   public Boolean isIsVAppTemplate() { return isVAppTemplate; }
   public void setIsVAppTemplate(Boolean v) { this.isVAppTemplate = v; }
}
