// Stand-in for the cloud director API schema type SiteAssociationType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class SiteAssociationType {
   private String siteId;
   private String siteName;
   public String getSiteId() { return siteId; }
   public void setSiteId(String v) { this.siteId = v; }
   public String getSiteName() { return siteName; }
   public void setSiteName(String v) { this.siteName = v; }
}
