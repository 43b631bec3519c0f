// Stand-in for the cloud director API schema type ProductSectionProperty: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

import java.util.ArrayList;
import java.util.List;

public class ProductSectionProperty {
   private MsgType description;
   private String key;
   private MsgType label;
   private String qualifiers;
   private String type;
   private String valueAttrib;
   private List<PropertyConfigurationValueType> valueElement;
   private Boolean password;
   private Boolean userConfigurable;
   public MsgType getDescription() { return description; }
   public void setDescription(MsgType v) { this.description = v; }
   public String getKey() { return key; }
   public void setKey(String v) { this.key = v; }
   public MsgType getLabel() { return label; }
   public void setLabel(MsgType v) { this.label = v; }
   public String getQualifiers() { return qualifiers; }
   public void setQualifiers(String v) { this.qualifiers = v; }
   public String getType() { return type; }
   public void setType(String v) { this.type = v; }
   public String getValueAttrib() { return valueAttrib; }
   public void setValueAttrib(String v) { this.valueAttrib = v; }
   public List<PropertyConfigurationValueType> getValueElement() { if (valueElement == null) valueElement = new ArrayList<>(); return valueElement; }
   public Boolean isPassword() { return password; }
   public void setPassword(Boolean v) { this.password = v; }
   public Boolean isUserConfigurable() { return userConfigurable; }
   public void setUserConfigurable(Boolean v) { this.userConfigurable = v; }
}
