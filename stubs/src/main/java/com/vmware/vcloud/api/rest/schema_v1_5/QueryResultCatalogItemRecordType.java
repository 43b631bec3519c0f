// Stand-in for the cloud director API schema type QueryResultCatalogItemRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Each getter returns only what its setter stored, or null if it was never set. Unlike the
 * schema-generated class, no JAXB annotations bind these fields, the calendar included, to XML
 * attributes.
 */
public class QueryResultCatalogItemRecordType extends QueryResultRecordType {
   private String catalog;
   private String catalogName;
   private String entity;
   private String entityType;
   private String vdcName;
   private String vdc;
   private String org;
   private XMLGregorianCalendar creationDate;
   public String getCatalog() { return catalog; }
   public void setCatalog(String v) { this.catalog = v; }
   public String getCatalogName() { return catalogName; }
   public void setCatalogName(String v) { this.catalogName = v; }
   public String getEntity() { return entity; }
   public void setEntity(String v) { this.entity = v; }
   public String getEntityType() { return entityType; }
   public void setEntityType(String v) { this.entityType = v; }
   public String getVdcName() { return vdcName; }
   public void setVdcName(String v) { this.vdcName = v; }
   public String getVdc() { return vdc; }
   public void setVdc(String v) { this.vdc = v; }
   public String getOrg() { return org; }
   public void setOrg(String v) { this.org = v; }
   public XMLGregorianCalendar getCreationDate() { return creationDate; }
   public void setCreationDate(XMLGregorianCalendar v) { this.creationDate = v; }
}
