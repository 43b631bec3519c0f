/*
 * Health monitor for the admin connection to the local manager that also keeps local tunneling
 * routes in step with the manager. On creation it binds the manager to the local site and then
 * syncs, and each periodic check syncs again. sync only checks health when tunneling is off.
 * Otherwise it pushes the tunnel endpoint to the manager, tries an admin config push, and resets
 * local routes when the returned services differ from localH4Services.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.ManagerSiteMismatchException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.h4.exceptions.common.SiteAlreadyConfiguredException;
import com.vmware.h4.manager.api.model.LocalService;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.client.ManagerSettings;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ManagerAdminHealthChecker extends ManagerHealthChecker {

   private static final Logger log = LoggerFactory.getLogger(ManagerAdminHealthChecker.class);

   protected final RuntimeConfig runtimeConfig;

   protected final ExecutorService executor;

   protected final RouteManager routeManager;

   protected final ConfigService configService;

   /**
    * Service list last applied to local routes. While it is null the next sync resets routes,
    * since a list never equals null.
    */
   protected List<LocalService> localH4Services = null;

   public ManagerAdminHealthChecker(RuntimeConfig runtimeConfig,
                                    ExecutorService executor,
                                    RouteManager routeManager,
                                    ManagerSettingsProvider managerSettingsProvider,
                                    ConfigService configService) {
      super(managerSettingsProvider);
      this.executor = executor;
      this.routeManager = routeManager;
      this.runtimeConfig = runtimeConfig;
      this.configService = configService;
   }

   @Override
   public void onCreated(ManagerClient client, ManagerSettings settings) {
      try {
         client.setSite(runtimeConfig.localSite());
      } catch (SiteAlreadyConfiguredException e) {
         log.error("The local manager's site differs from our own!");
         throw new ManagerSiteMismatchException();
      }
      sync(client);
      super.onCreated(client, settings);
   }

   @Override
   public void check(ManagerClient client, ManagerSettings settings) {
      log.trace("Checking connection to manager {} ({})", settings.id, settings.baseURI);
      // Replaces the base check, so the plain health check happens only inside sync when tunneling
      // is off.
      sync(client);
   }

   protected void sync(ManagerClient client) {
      if (!runtimeConfig.isTunnelingEnabled()) {
         client.checkHealth();
         return;
      }

      final URI tunnelEndpoint = runtimeConfig.getTunnelEndpoint();
      if (tunnelEndpoint == null) {
         log.warn("Tunneling is enabled, but tunnelEndpoint is not set!");
         // Returns without a health check or a tunnel sync, so the connection is not probed while
         // the endpoint is missing.
         return;
      }

      final List<LocalService> services = client.syncTunnelConfig(tunnelEndpoint.getHost(), tunnelEndpoint.getPort());
      configService.tryPushAdminFrom(client);

      log.trace("h4 services: {}", services);
      // List equality depends on order, so the same services returned in a new order also trigger
      // a reset.
      if (services.equals(localH4Services)) {
         log.trace("Local tunneling routes are up-to-date.");
         return;
      }

      // Local routes are not up-to-date - reset all.
      log.debug("H4 topology has changed, resetting local tunneling routes...");
      try {
         // Run the reset with a timeout so a stuck reset cannot block this sync
         final Future<?> f = executor.submit(() -> {
            MDC.put("operationID", "tunnel_synchronizer");
            routeManager.resetLocalRoutes();
         });
         // Waits at most 10 seconds. A timeout, an interrupt or a failed reset all land in the
         // catch.
         f.get(10000, TimeUnit.MILLISECONDS);
         localH4Services = services;
      } catch (Exception e) {
         log.warn("Failed to reset local tunneling routes, will retry. Cause: " + e.getMessage());
         if (log.isTraceEnabled()) {
            log.trace("Local route reset error", e);
         }
         // Clearing the cache makes the next sync retry the reset even if the services have not
         // changed.
         localH4Services = null;
      }
   }
}
