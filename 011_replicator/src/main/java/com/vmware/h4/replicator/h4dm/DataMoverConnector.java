/*
 * Hands out Data Mover clients from a resource factory, passing settings that are rebuilt for each
 * request. A background job on the shared health-check scheduler acquires a client and closes it
 * right away, so the factory is asked for a connection at every interval. The job starts when the
 * Spring context is refreshed and waits the configured delay in seconds between runs (30 by
 * default).
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.h4dm.client.DataMoverSettings;
import com.vmware.resource.ResourceFactory;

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
 * Provides functionality to acquire existing or establish new connection to the Data Mover.
 */
@Service
public class DataMoverConnector {
   private static final Logger log = LoggerFactory.getLogger(DataMoverConnector.class);

   @Value("${h4dm.reconnect.delay:30}")
   protected int delay;

   @Autowired
   @Qualifier("healthCheckScheduler")
   protected ScheduledExecutorService healthCheckScheduler;

   @Autowired
   protected ResourceFactory<DataMoverClient, DataMoverSettings> dataMoverFactory;

   @Autowired
   protected DataMoverSettingsProvider settingsProvider;


   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // The first run starts immediately. With scheduleWithFixedDelay, an uncaught exception would
      // cancel all later runs, which is why reconnectOffline catches every Exception and only logs
      // it.
      healthCheckScheduler.scheduleWithFixedDelay(this::reconnectOffline, 0, delay, TimeUnit.SECONDS);
   }

   protected void reconnectOffline() {
      try {
         DataMoverClient client = acquire();
         if (client != null) {
            client.close();
         }
      } catch (Exception e) {
         log.warn("An exception occurred while attempting to reconnect to the Data Mover.", e);
      }
   }

   public DataMoverClient acquire() {
      // The settings are rebuilt on every call, which also reloads the Data Mover certificate
      // through the settings provider.
      return dataMoverFactory.acquire(settingsProvider.mkSettings());
   }
}
