/*
 * Extends the basic tunnel monitor so that every newly created tunnel client first gets the base
 * handling and then has the complete route table installed through RouteManager.
 */
package com.vmware.h4.replicator.tunnel;

import com.vmware.h4.common.tunnel.BasicTunnelMonitor;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.rest.client.RestSettings;
import com.vmware.tnexus.client.TNexusClient;

public class TunnelMonitor extends BasicTunnelMonitor {
   protected final RouteManager routeManager;

   public TunnelMonitor(RouteManager routeManager,
                        TunnelSettingsProvider tunnelSettingsProvider) {
      super(tunnelSettingsProvider);
      this.routeManager = routeManager;
   }

   @Override
   public void onCreated(TNexusClient resource, RestSettings settings) {
      super.onCreated(resource, settings);
      routeManager.resetAllRoutes(resource);
   }
}
