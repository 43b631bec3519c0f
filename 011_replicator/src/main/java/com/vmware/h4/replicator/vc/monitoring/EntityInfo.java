/*
 * Requires each monitored entity's info to supply a key. The key names the entity by the
 * connection settings it lives on together with its managed object reference. Its equals and
 * hashCode combine both parts, because VimMonitor uses keys in hash maps and compares them to find
 * entities missing from a refresh.
 */
package com.vmware.h4.replicator.vc.monitoring;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.Objects;

public interface EntityInfo {
   EntityKey getKey();

   public static class EntityKey {
      public final VlsiSettings conSettings;
      public final ManagedObjectReference moref;

      public EntityKey(VlsiSettings connSettings, ManagedObjectReference moref) {
         this.conSettings = connSettings;
         this.moref = moref;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (o != null && this.getClass() == o.getClass()) {
            EntityKey entityKey = (EntityKey) o;
            return Objects.equals(this.conSettings, entityKey.conSettings) && Objects.equals(this.moref, entityKey.moref);
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         return Objects.hash(this.conSettings, this.moref);
      }
   }
}
