/*
 * Extends the basic tunnel monitor so that each newly created tunnel client, after the base
 * handling, gets the local routes pushed to it through RouteManager.resetLocalRoutes.
 */
package com.vmware.h4.cloud.tunnel;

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
        this.routeManager.resetLocalRoutes(resource);
    }
}
