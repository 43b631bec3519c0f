// Stand-in for the cloud director JSON API model RightsCategory: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class RightsCategory {
   public final String id;
   public final String name;
   public RightsCategory(String id, String name) {
      this.id = id;
      this.name = name;
   }
}
