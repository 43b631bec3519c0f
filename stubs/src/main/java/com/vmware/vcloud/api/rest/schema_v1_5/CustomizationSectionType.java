// Stand-in for the cloud director API schema type CustomizationSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;

public class CustomizationSectionType extends SectionType {
   private Boolean customizeOnInstantiate;
   private Boolean goldMaster;
   private String type;
   public Boolean isCustomizeOnInstantiate() { return customizeOnInstantiate; }
   public void setCustomizeOnInstantiate(Boolean v) { this.customizeOnInstantiate = v; }
   public Boolean isGoldMaster() { return goldMaster; }
   public void setGoldMaster(Boolean v) { this.goldMaster = v; }
   public String getType() { return type; }
   public void setType(String v) { this.type = v; }
}
