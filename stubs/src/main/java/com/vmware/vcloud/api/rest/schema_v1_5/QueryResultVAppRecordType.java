// Stand-in for the cloud director API schema type QueryResultVAppRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Every getter returns the value its setter stored, or null when nothing was set, the creation
 * date included. The schema-generated class binds these fields to XML attributes through JAXB
 * annotations, and none are declared here.
 */
public class QueryResultVAppRecordType extends QueryResultRecordType {
   private Integer numberOfVMs;
   private String vdcName;
   private String vdc;
   private String org;
   private String ownerName;
   private String status;
   private Boolean isDeployed;
   private Boolean isExpired;
   private Boolean isInMaintenanceMode;
   private Boolean isAutoNature;
   private XMLGregorianCalendar creationDate;
   public Integer getNumberOfVMs() { return numberOfVMs; }
   public void setNumberOfVMs(Integer v) { this.numberOfVMs = v; }
   public String getVdcName() { return vdcName; }
   public void setVdcName(String v) { this.vdcName = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
   public String getOrg() { return org; }
   public void setOrg(String v) { this.org = v; }
   public String getOwnerName() { return ownerName; }
   public void setOwnerName(String v) { this.ownerName = v; }
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public Boolean isIsDeployed() { return isDeployed; }
   public void setIsDeployed(Boolean v) { this.isDeployed = v; }
   public Boolean isIsExpired() { return isExpired; }
   public void setIsExpired(Boolean v) { this.isExpired = v; }
   public Boolean isIsInMaintenanceMode() { return isInMaintenanceMode; }
   public void setIsInMaintenanceMode(Boolean v) { this.isInMaintenanceMode = v; }
   public Boolean isIsAutoNature() { return isAutoNature; }
   public void setIsAutoNature(Boolean v) { this.isAutoNature = v; }
   public XMLGregorianCalendar getCreationDate() { return creationDate; }
   public void setCreationDate(XMLGregorianCalendar v) { this.creationDate = v; }
}
