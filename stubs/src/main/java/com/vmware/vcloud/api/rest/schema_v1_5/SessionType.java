// Stand-in for the cloud director API schema type SessionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class SessionType {
   private List<LinkType> link;
   private String org;
   private String user;
   private String userId;
   private String orgId;
   public List<LinkType> getLink() { if (link == null) link = new ArrayList<>(); return link; }
   public String getOrg() { return org; }
   public void setOrg(String v) { this.org = v; }
   public String getUser() { return user; }
   public void setUser(String v) { this.user = v; }
   public String getUserId() { return userId; }
   public void setUserId(String v) { this.userId = v; }
   public String getOrgId() { return orgId; }
   public void setOrgId(String v) { this.orgId = v; }
}
