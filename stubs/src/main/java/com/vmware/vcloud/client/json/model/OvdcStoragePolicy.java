// Stand-in for the cloud director JSON API model OvdcStoragePolicy: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class OvdcStoragePolicy {
   public final String id;
   public final String name;
   public final boolean isDefaultStoragePolicy;
   public OvdcStoragePolicy(String id, String name, boolean isDefaultStoragePolicy) {
      this.id = id;
      this.name = name;
      this.isDefaultStoragePolicy = isDefaultStoragePolicy;
   }
}
