/*
 * Monitor callbacks for manager connections: they log connect and disconnect events and probe
 * health with checkHealth. Both disposal and any connectivity error make managerSettingsProvider
 * forget the local manager certificate.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.resource.health.IHealthMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerHealthChecker implements IHealthMonitor<ManagerClient, ManagerSettings> {

   private static final Logger log = LoggerFactory.getLogger(ManagerHealthChecker.class);

   protected final ManagerSettingsProvider managerSettingsProvider;

   public ManagerHealthChecker(ManagerSettingsProvider managerSettingsProvider) {
      this.managerSettingsProvider = managerSettingsProvider;
   }

   @Override
   public void onCreated(ManagerClient client, ManagerSettings settings) {
      log.debug("Connected to manager {} ({})", settings.id, settings.baseURI);
   }

   @Override
   public void onDisposed(ManagerClient client, ManagerSettings settings) {
      log.debug("Disconnected from manager {} ({})", settings.id, settings.baseURI);
      // Also called from onError, so the certificate is forgotten whichever way a connection ends.
      managerSettingsProvider.forgetLocalManagerCert();
   }

   @Override
   public void check(ManagerClient client, ManagerSettings settings) throws Exception {
      log.trace("Checking connection to manager {} ({})", settings.id, settings.baseURI);
      // Any exception from checkHealth propagates to the caller of check.
      client.checkHealth();
   }

   @Override
   public void onError(ManagerClient client, ManagerSettings settings, Throwable t) {
      log.warn("Connectivity issue for manager: " + settings.id, t);
      managerSettingsProvider.forgetLocalManagerCert();
   }
}
