// Stand-in for the cloud director JSON API model AllowedOrigin: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class AllowedOrigin {
   public final String origin;
   public AllowedOrigin(String origin) {
      this.origin = origin;
   }
}
