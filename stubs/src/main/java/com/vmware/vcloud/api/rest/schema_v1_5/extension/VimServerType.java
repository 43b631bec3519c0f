// Stand-in for the cloud director API schema type VimServerType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class VimServerType extends com.vmware.vcloud.api.rest.schema_v1_5.EntityType {
   private String uuid;
   private String url;
   private String username;
   private String vcVersion;
   public String getUuid() { return uuid; }
   public void setUuid(String v) { this.uuid = v; }
   public String getUrl() { return url; }
   public void setUrl(String v) { this.url = v; }
   public String getUsername() { return username; }
   public void setUsername(String v) { this.username = v; }
   public String getVcVersion() { return vcVersion; }
   public void setVcVersion(String v) { this.vcVersion = v; }
}
