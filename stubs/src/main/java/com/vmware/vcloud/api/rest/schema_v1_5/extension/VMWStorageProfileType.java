// Stand-in for the cloud director API schema type VMWStorageProfileType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class VMWStorageProfileType extends com.vmware.vcloud.api.rest.schema_v1_5.EntityType {
   private String moRef;
   public String getMoRef() { return moRef; }
   public void setMoRef(String v) { this.moRef = v; }
}
