// Stand-in for the cloud director API schema type VersionInfoType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.versioning;

public class VersionInfoType {
   private String version;
   public String getVersion() { return version; }
   public void setVersion(String v) { this.version = v; }
}
