// Stand-in for the cloud director JSON API model EntityReference: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class EntityReference {
   public final String id;
   public final String name;
   public EntityReference(String id, String name) {
      this.id = id;
      this.name = name;
   }
}
