// Stand-in for the cloud director API schema type SectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class SectionType {
   private MsgType info;
   private Boolean required;
   public MsgType getInfo() { return info; }
   public void setInfo(MsgType v) { this.info = v; }
   public Boolean isRequired() { return required; }
   public void setRequired(Boolean v) { this.required = v; }
}
