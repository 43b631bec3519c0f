/*
 * Node in an inventory tree: each item carries its id, type, parent id, name and a list of child
 * items of the same class. Equality, hashing and toString recurse through the children, so their
 * cost grows with the size of the subtree.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class VcInventoryItem {
   public final String id;
   public final VcEntityType type;
   /**
    * Stored next to children; the constructor does not check that a child's parentId matches this
    * item's id.
    */
   public final String parentId;
   public final String name;
   public final List<VcInventoryItem> children;

   @JsonCreator
   public VcInventoryItem(
         @JsonProperty("id") String id,
         @JsonProperty("type") VcEntityType type,
         @JsonProperty("parentId") String parentId,
         @JsonProperty("name") String name,
         @JsonProperty("children") List<VcInventoryItem> children
   ) {
      super();
      this.id = id;
      this.type = type;
      this.parentId = parentId;
      this.name = name;
      // A null children list is kept as null. It compares equal only to another null and not to an
      // empty list.
      this.children = children;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VcInventoryItem that = (VcInventoryItem) o;
      return Objects.equals(id, that.id) &&
            Objects.equals(parentId, that.parentId) &&
            Objects.equals(name, that.name) &&
            type == that.type &&
            Objects.equals(children, that.children);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, parentId, name, type, children);
   }

   @Override
   public String toString() {
      return "VcInventoryItem{" +
            "id='" + id + '\'' +
            ", parentId='" + parentId + '\'' +
            ", name='" + name + '\'' +
            ", type=" + type +
            ", children=" + children +
            '}';
   }
}
