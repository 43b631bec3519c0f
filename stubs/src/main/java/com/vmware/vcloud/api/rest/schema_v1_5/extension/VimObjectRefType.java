// Stand-in for the cloud director API schema type VimObjectRefType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class VimObjectRefType {
   private String moRef;
   private String vimObjectType;
   private com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType vimServerRef;
   public String getMoRef() { return moRef; }
   public void setMoRef(String v) { this.moRef = v; }
   public String getVimObjectType() { return vimObjectType; }
   public void setVimObjectType(String v) { this.vimObjectType = v; }
   public com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType getVimServerRef() { return vimServerRef; }
   public void setVimServerRef(com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType v) { this.vimServerRef = v; }
}
