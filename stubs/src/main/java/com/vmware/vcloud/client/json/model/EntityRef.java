// Stand-in for the cloud director JSON API model EntityRef: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class EntityRef {
   public final String id;
   public final String name;
   public EntityRef(String id, String name) {
      this.id = id;
      this.name = name;
   }
}
