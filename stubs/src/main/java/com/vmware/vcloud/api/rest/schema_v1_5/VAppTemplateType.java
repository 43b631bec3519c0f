// Stand-in for the cloud director API schema type VAppTemplateType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

public class VAppTemplateType extends ResourceEntityType {
   private VAppTemplateChildrenType children;
   private ComputePolicyType computePolicy;
   private List<JAXBElement<? extends SectionType>> section;
   private XMLGregorianCalendar dateCreated;
   private String vAppScopedLocalId;
   private List<VCloudExtensionType> vCloudExtension;
   private OwnerType owner;
   public VAppTemplateChildrenType getChildren() { return children; }
   public void setChildren(VAppTemplateChildrenType v) { this.children = v; }
   public ComputePolicyType getComputePolicy() { return computePolicy; }
   public void setComputePolicy(ComputePolicyType v) { this.computePolicy = v; }
   public List<JAXBElement<? extends SectionType>> getSection() { if (section == null) section = new ArrayList<>(); return section; }
   public XMLGregorianCalendar getDateCreated() { return dateCreated; }
   public void setDateCreated(XMLGregorianCalendar v) { this.dateCreated = v; }
   public String getVAppScopedLocalId() { return vAppScopedLocalId; }
   public void setVAppScopedLocalId(String v) { this.vAppScopedLocalId = v; }
   public List<VCloudExtensionType> getVCloudExtension() { if (vCloudExtension == null) vCloudExtension = new ArrayList<>(); return vCloudExtension; }
   public OwnerType getOwner() { return owner; }
   public void setOwner(OwnerType v) { this.owner = v; }
}
