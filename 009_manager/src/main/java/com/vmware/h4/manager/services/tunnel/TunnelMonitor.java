/*
 * Extends the basic tunnel monitor so that each newly created tunnel client, once the base class
 * has handled its creation, immediately receives the local routes through
 * RouteManager.resetLocalRoutes.
 */
package com.vmware.h4.manager.services.tunnel;

import com.vmware.h4.common.tunnel.BasicTunnelMonitor;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.rest.client.RestSettings;
import com.vmware.tnexus.client.TNexusClient;

public class TunnelMonitor extends BasicTunnelMonitor {
   protected final RouteManager routeManager;

   public TunnelMonitor(RouteManager routeManager, TunnelSettingsProvider tunnelSettingsProvider) {
      super(tunnelSettingsProvider);
      this.routeManager = routeManager;
   }

   @Override
   public void onCreated(TNexusClient resource, RestSettings settings) {
      super.onCreated(resource, settings);
      routeManager.resetLocalRoutes(resource);
   }
}
