// Stand-in for the tunnel engine's routing table that survives a restart: every change is stored through
// the Persister, and the stored table is read back when the table is made.
package com.vmware.tnexus.persistence;

import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.model.Table;

import java.io.IOException;

public class PersistentRoutingTable extends RoutingTable {
   private final Persister persister;

   /**
    * @param restore read the stored table back, if there is one
    */
   public PersistentRoutingTable(Persister persister, boolean restore) throws IOException {
      this.persister = persister;
      if (restore) {
         persister.load().ifPresent(this::load);
      }
   }

   @Override
   protected void update(Table newTable) {
      persister.save(newTable);
      super.update(newTable);
   }
}
