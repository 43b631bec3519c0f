// Stand-in for the cloud director API schema type ShieldManagerType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class ShieldManagerType extends com.vmware.vcloud.api.rest.schema_v1_5.EntityType {
   private String softwareVersion;
   private String url;
   private String username;
   public String getSoftwareVersion() { return softwareVersion; }
   public void setSoftwareVersion(String v) { this.softwareVersion = v; }
   public String getUrl() { return url; }
   public void setUrl(String v) { this.url = v; }
   public String getUsername() { return username; }
   public void setUsername(String v) { this.username = v; }
}
