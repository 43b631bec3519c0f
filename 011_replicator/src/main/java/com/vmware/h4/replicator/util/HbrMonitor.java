/*
 * Health monitor for HBR connections. Group synchronization runs each time a connection is
 * created. A check passes only when an HbrSessionManager stub can fetch the replication manager
 * without throwing. Disposal and error events are ignored.
 */
package com.vmware.h4.replicator.util;

import com.vmware.h4.replicator.services.HbrGroupSynchronizer;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbrMonitor implements IHealthMonitor<VlsiConnection, VlsiSettings> {
   private static final Logger log = LoggerFactory.getLogger(HbrMonitor.class);

   protected final HbrGroupSynchronizer hbrGroupSynchronizer;

   public HbrMonitor(HbrGroupSynchronizer hbrGroupSynchronizer) {
      this.hbrGroupSynchronizer = hbrGroupSynchronizer;
   }

   @Override
   public void onCreated(VlsiConnection conn, VlsiSettings settings) {
      // Any exception from synchronization propagates out of onCreated.
      hbrGroupSynchronizer.synchronizeGroups(conn);

   }

   @Override
   public void onDisposed(VlsiConnection resource, VlsiSettings settings) {
   }

   @Override
   public void check(VlsiConnection conn, VlsiSettings settings) throws Exception {
      // Exceptions from creating the stub or from the lookup propagate out of check, and the
      // returned manager is discarded, since only the round trip matters.
      SessionManager sessionManager =
         (SessionManager) conn.createStub(SessionManager.class, "HbrSessionManager");
      // Lookup the hbr manager.
      sessionManager.getReplicationManager();
      log.debug("Hbr connection is healthy.");
   }

   @Override
   public void onError(VlsiConnection resource, VlsiSettings settings, Throwable t) {
   }
}
