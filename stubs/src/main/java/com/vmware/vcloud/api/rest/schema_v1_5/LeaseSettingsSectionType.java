// Stand-in for the cloud director API schema type LeaseSettingsSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import javax.xml.datatype.XMLGregorianCalendar;

public class LeaseSettingsSectionType extends SectionType {
   private XMLGregorianCalendar storageLeaseExpiration;
   private Integer storageLeaseInSeconds;
   private Integer deploymentLeaseInSeconds;
   public XMLGregorianCalendar getStorageLeaseExpiration() { return storageLeaseExpiration; }
   public void setStorageLeaseExpiration(XMLGregorianCalendar v) { this.storageLeaseExpiration = v; }
   public Integer getStorageLeaseInSeconds() { return storageLeaseInSeconds; }
   public void setStorageLeaseInSeconds(Integer v) { this.storageLeaseInSeconds = v; }
   public Integer getDeploymentLeaseInSeconds() { return deploymentLeaseInSeconds; }
   public void setDeploymentLeaseInSeconds(Integer v) { this.deploymentLeaseInSeconds = v; }
}
