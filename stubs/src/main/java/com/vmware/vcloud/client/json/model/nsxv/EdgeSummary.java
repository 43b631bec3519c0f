// Stand-in for the cloud director JSON API model EdgeSummary: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model.nsxv;

public class EdgeSummary {
   public final String objectId;
   public final String name;
   public EdgeSummary(String objectId, String name) {
      this.objectId = objectId;
      this.name = name;
   }
}
