/*
 * Pairs a VC entity key with its name, with value equality over both fields. Two reports of the
 * same key with different names are therefore unequal.
 */
package com.vmware.h4.replicator.vc.monitoring;

import java.util.Objects;

/**
 * A managed entity of a VC as the property collector reports it: its key and its name.
 */
public class ManagedEntityInfo implements EntityInfo {
   public final EntityKey key;
   public final String name;

   public ManagedEntityInfo(EntityKey key, String name) {
      this.key = key;
      this.name = name;
   }

   @Override
   public EntityKey getKey() {
      return key;
   }

   /**
    * Compares the exact class, so a subclass instance never equals a ManagedEntityInfo even with
    * the same key and name.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ManagedEntityInfo that = (ManagedEntityInfo) o;
      return Objects.equals(key, that.key) && Objects.equals(name, that.name);
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields equals compares, which keeps the equals/hashCode contract.
      return Objects.hash(key, name);
   }

   @Override
   public String toString() {
      return "ManagedEntityInfo{key=" + key + ", name='" + name + "'}";
   }
}
