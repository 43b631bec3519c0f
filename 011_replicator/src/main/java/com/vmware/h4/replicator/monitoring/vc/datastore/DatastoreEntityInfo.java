package com.vmware.h4.replicator.monitoring.vc.datastore;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Objects;

/**
 * Essential info about a Datastore, needed for subsequent monitoring of Datastores.
 */
public class DatastoreEntityInfo implements EntityInfo {

   /**
    * Returns the same key as the public field, so both always agree.
    */
   @Override
   public EntityKey getKey() {
      return key;
   }

   /**
    * Key for this entity.
    */
   final public EntityKey key;

   /**
    * Hosts this Datastore is mounted on.
    */
   final public List<ManagedObjectReference> hosts;

   /**
    * Constructor that performs a simple assignment for each member.
    */
   public DatastoreEntityInfo(EntityKey key, List<ManagedObjectReference> hosts) {
      this.key = key;
      // The list is stored as passed and not copied here, so later changes made through the
      // caller's reference show through.
      this.hosts = hosts;
   }

   @Override
   public String toString() {
      return "DatastoreEntityInfo{" +
            "key=" + key +
            ", hosts=" + hosts +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      DatastoreEntityInfo that = (DatastoreEntityInfo) o;
      // List equality is order-sensitive, so the same hosts in a different order make two infos
      // unequal.
      return Objects.equals(key, that.key) && Objects.equals(hosts, that.hosts);
   }

   @Override
   public int hashCode() {
      return Objects.hash(key, hosts);
   }
}
