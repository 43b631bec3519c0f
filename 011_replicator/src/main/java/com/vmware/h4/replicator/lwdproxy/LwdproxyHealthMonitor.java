/*
 * Health hooks for pooled lwdproxy connections. When a connection is created, the current lwd
 * settings are pushed to every online manager. Liveness is checked with an uptime call, and errors
 * are only logged.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.services.ManagerConnector;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.rest.client.RestSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LwdproxyHealthMonitor implements IHealthMonitor<LwdproxyClient, RestSettings> {
   private static final Logger log = LoggerFactory.getLogger(LwdproxyHealthMonitor.class);

   protected final LwdSettingsProvider lwdSettingsProvider;
   protected final ManagerConnector managerConnector;
   protected final ManagerRepo managerRepo;

   public LwdproxyHealthMonitor(LwdSettingsProvider lwdSettingsProvider, ManagerConnector managerConnector,
         ManagerRepo managerRepo) {
      this.lwdSettingsProvider = lwdSettingsProvider;
      this.managerConnector = managerConnector;
      this.managerRepo = managerRepo;
   }

   @Override
   public void onCreated(LwdproxyClient lwdProxyConnection, RestSettings settings) {
      final LwdSettings lwdSettings = lwdSettingsProvider.getLwdSettings();
      for (final ManagerPeer manager : managerRepo.findOnlineManagers()) {
         try (ManagerClient mgrConn = managerConnector.acquire(manager)) {
            mgrConn.replicatorLwdSettings(lwdSettings);
         } catch (Exception e) {
            log.warn("Failed to send lwdsettings to manager: " + manager.id, e);
         }
      }
   }

   /**
    * Nothing is released when a connection is disposed.
    */
   @Override
   public void onDisposed(LwdproxyClient lwdProxyConnection, RestSettings settings) {

   }

   @Override
   public void check(LwdproxyClient lwdProxyConnection, RestSettings settings) throws Exception {
      // a round trip to lwdproxy; throws when it cannot be reached
      lwdProxyConnection.getUptime();
   }

   /**
    * Only logs the error; no state changes here.
    */
   @Override
   public void onError(LwdproxyClient lwdProxyConnection, RestSettings settings, Throwable t) {
      log.warn("Error talking to lwdproxy", t);
   }
}
