/*
 * Immutable JSON record pairing an id with a list of VcInventoryItem entries. Equality and hashing
 * compare the id and the whole list, element by element and in order.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.4")
public class ResourcePoolDatastoreAccess {
   public final String id;
   /**
    * Held by reference. VcInventoryItem equality recurses into children, so comparing or hashing
    * two of these records walks each full item tree.
    */
   public final List<VcInventoryItem> resourcePools;

   @JsonCreator
   public ResourcePoolDatastoreAccess(
         @JsonProperty("id") String id,
         @JsonProperty("resourcePools") List<VcInventoryItem> resourcePools) {
      this.id = id;
      this.resourcePools = resourcePools;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ResourcePoolDatastoreAccess that = (ResourcePoolDatastoreAccess) o;
      return Objects.equals(id, that.id) &&
            Objects.equals(resourcePools, that.resourcePools);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, resourcePools);
   }

   @Override
   public String toString() {
      return "ResourcePoolDatastoreAccess{" +
            "id='" + id + '\'' +
            ", resourcePools=" + resourcePools +
            '}';
   }
}
