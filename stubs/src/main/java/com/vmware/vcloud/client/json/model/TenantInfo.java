// Stand-in for the cloud director JSON API model TenantInfo: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class TenantInfo {
   public final String id;
   public final String name;
   public TenantInfo(String id, String name) {
      this.id = id;
      this.name = name;
   }
}
