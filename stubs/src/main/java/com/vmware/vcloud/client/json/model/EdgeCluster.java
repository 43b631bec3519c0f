// Stand-in for the cloud director JSON API model EdgeCluster: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class EdgeCluster {
   public final String id;
   public final String name;
   public final EdgeCluster.ResourcePool resourcePool;
   public EdgeCluster(String id, String name, EdgeCluster.ResourcePool resourcePool) {
      this.id = id;
      this.name = name;
      this.resourcePool = resourcePool;
   }
   public static class ResourcePool {
      public final String moref;
      public final String vcId;
      public ResourcePool(String moref, String vcId) {
         this.moref = moref;
         this.vcId = vcId;
      }
   }
}
