/*
 * Tracks a Data Mover client's lifecycle for the resource framework. On creation it records the
 * runtime id from the Data Mover's about info. Each health check then compares the current runtime
 * id with the recorded one and throws an IOException, reported as a reboot, when they differ. On
 * disposal it clears the cached certificate so the next getCert reloads it, and errors are only
 * logged.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4dm.api.model.AboutInfo;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.h4dm.client.DataMoverSettings;
import com.vmware.resource.health.IHealthMonitor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMoverHealthMonitor implements IHealthMonitor<DataMoverClient, DataMoverSettings> {
   private static final Logger log = LoggerFactory.getLogger(DataMoverHealthMonitor.class);

   /**
    * Set in onCreated and read in check, so check must not run before onCreated; otherwise get()
    * returns null and the equals call throws a NullPointerException.
    */
   protected final AtomicReference<String> runtimeId = new AtomicReference<>();
   protected final DataMoverCertProvider certProvider;

   public DataMoverHealthMonitor(DataMoverCertProvider certProvider) {
      this.certProvider = certProvider;
   }

   @Override
   public void onCreated(DataMoverClient resource, DataMoverSettings settings) {
      log.debug("Connected to Data Mover {} ({})", settings.id, settings.baseURI);
      AboutInfo info = resource.aboutInfo();
      this.runtimeId.set(info.runtimeId);
   }

   @Override
   public void onDisposed(DataMoverClient resource, DataMoverSettings settings) {
      log.debug("Disconnected from Data Mover {} ({})", settings.id, settings.baseURI);
      certProvider.clearCachedCert();
   }

   @Override
   public void check(DataMoverClient resource, DataMoverSettings settings) throws Exception {
      log.trace("Checking connectivity to Data Mover {} ({})", settings.id, settings.baseURI);

      AboutInfo info = resource.aboutInfo();
      if (!this.runtimeId.get().equals(info.runtimeId)) {
         log.info("Detected a reboot for Data Mover: {}", settings.id);
         throw new IOException("Data Mover " + settings.id + " has been rebooted");
      }
      log.trace("Finished checking connectivity to Data Mover {} ({})", settings.id, settings.baseURI);
   }

   @Override
   public void onError(DataMoverClient resource, DataMoverSettings settings, Throwable t) {
      log.warn("Connectivity issue for Data Mover {} ({})", settings.id, t);
   }
}
