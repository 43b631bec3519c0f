// Stand-in for the cloud director API schema type AbstractVAppType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

public class AbstractVAppType extends ResourceEntityType {
   private List<JAXBElement<? extends SectionType>> section;
   private Boolean deployed;
   private XMLGregorianCalendar dateCreated;
   private List<VCloudExtensionType> vCloudExtension;
   public List<JAXBElement<? extends SectionType>> getSection() { if (section == null) section = new ArrayList<>(); return section; }
   public Boolean isDeployed() { return deployed; }
   public void setDeployed(Boolean v) { this.deployed = v; }
   public XMLGregorianCalendar getDateCreated() { return dateCreated; }
   public void setDateCreated(XMLGregorianCalendar v) { this.dateCreated = v; }
   public List<VCloudExtensionType> getVCloudExtension() { if (vCloudExtension == null) vCloudExtension = new ArrayList<>(); return vCloudExtension; }
}
