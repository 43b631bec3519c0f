/*
 * Keeps a Data Mover client available while the cold-migration feature is configured. Once the
 * Spring context is refreshed, init schedules reconnectOffline to run immediately and then every
 * delay seconds. Each run acquires a client through acquire and closes it. acquire builds settings
 * from the runtime H4dmInfo and goes through the injected h4dmFactory. acquireNonCached takes
 * explicit info and uses a fresh H4dmClient.Factory instead.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.ColdMigrationsFeatureNotConfiguredException;
import com.vmware.h4.cloud.client.H4dmSettingsProvider;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.RestSettings;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Instantiates and initializes a new connection to the Cloud Data Mover,
 * maintains a connection to it in the background.
 */
@Service
public class H4dmConnector {

   private static final Logger log = LoggerFactory.getLogger(H4dmConnector.class);

   /** Not exactly healthcheck. This reconnects when offline for more than a while */
   @Autowired
   @Qualifier("healthCheckScheduler")
   protected ScheduledExecutorService healthCheckScheduler;

   @Autowired
   protected ResourceFactory<H4dmClient, RestSettings> h4dmFactory;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected H4dmSettingsProvider settingsProvider;

   /**
    * Gap in seconds between the end of one reconnect attempt and the start of the next; defaults
    * to 30.
    */
   @Value("${h4dm.reconnect.delay:30}")
   protected int delay;

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      healthCheckScheduler.scheduleWithFixedDelay(this::reconnectOffline, 0, delay, TimeUnit.SECONDS);
   }

   protected void reconnectOffline() {
      // Skipped entirely when the feature is off, so acquire never throws its not-configured
      // exception from this task.
      if (runtimeConfig.isColdMigrationFeatureConfigured()) {
         try {
            final H4dmClient client = acquire();
            // acquiring is enough to (re)establish the connection; release it right away
            if (client != null) {
               client.close();
            }
         } catch (Exception e) {
            log.warn("An exception occurred while attempting to reconnect to the Data Mover.", e);
         }
      }
   }

   public H4dmClient acquire() {
      if (runtimeConfig.isColdMigrationFeatureConfigured()) {
         return h4dmFactory.acquire(settingsProvider.mkSettings(runtimeConfig.getH4dmInfo()));
      }
      // Callers must expect this exception whenever cold migration is not configured.
      throw new ColdMigrationsFeatureNotConfiguredException();
   }

   public H4dmClient acquireNonCached(H4dmInfo h4dmInfo) {
      if (h4dmInfo != null) {
         return new H4dmClient.Factory().acquire(settingsProvider.mkSettings(h4dmInfo));
      }
      // A null info is rejected here rather than passed on to mkSettings.
      throw new IllegalArgumentException();
   }
}
