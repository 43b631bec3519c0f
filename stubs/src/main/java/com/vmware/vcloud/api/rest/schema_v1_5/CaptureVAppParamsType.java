// Stand-in for the cloud director API schema type CaptureVAppParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;

public class CaptureVAppParamsType {
   private List<JAXBElement<? extends SectionType>> section;
   private String description;
   private String name;
   private ReferenceType source;
   private ReferenceType targetCatalogItem;
   public List<JAXBElement<? extends SectionType>> getSection() { if (section == null) section = new ArrayList<>(); return section; }
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public ReferenceType getSource() { return source; }
   public void setSource(ReferenceType v) { this.source = v; }
   public ReferenceType getTargetCatalogItem() { return targetCatalogItem; }
   public void setTargetCatalogItem(ReferenceType v) { this.targetCatalogItem = v; }
}
