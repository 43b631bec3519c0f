// Stand-in for the cloud director API schema type OperatingSystemSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class OperatingSystemSectionType extends SectionType {
   private MsgType description;
   private Integer id;
   public MsgType getDescription() { return description; }
   public void setDescription(MsgType v) { this.description = v; }
   public Integer getId() { return id; }
   public void setId(Integer v) { this.id = v; }
}
