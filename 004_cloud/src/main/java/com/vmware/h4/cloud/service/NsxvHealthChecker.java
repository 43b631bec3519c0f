/*
 * Records whether an NSX-V manager can be reached, as a resource health monitor that writes to
 * NsxvStateRepo. On creation and on each check, it calls listEdges as a probe and, if that
 * returns, clears the stored error for the settings id. onError stores the throwable as that id's
 * error instead, and onDisposed only logs.
 */
package com.vmware.h4.cloud.service;

import com.vmware.nsxv.client.NsxvClient;
import com.vmware.nsxv.client.NsxvSettings;
import com.vmware.resource.health.IHealthMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NsxvHealthChecker implements IHealthMonitor<NsxvClient, NsxvSettings> {
   private static final Logger log = LoggerFactory.getLogger(NsxvHealthChecker.class);

   protected final NsxvStateRepo nsxvStateRepo;

   public NsxvHealthChecker(NsxvStateRepo nsxvStateRepo) {
      this.nsxvStateRepo = nsxvStateRepo;
   }

   @Override
   public void onCreated(NsxvClient resource, NsxvSettings settings) {
      // listEdges runs before updateState, so a probe that throws leaves the previous state
      // untouched and the error path records the failure.
      resource.listEdges();
      nsxvStateRepo.updateState(settings.id, null);
      log.debug("Successfully created a new nsxv connection to {}", settings.baseURI);
   }

   @Override
   public void onDisposed(NsxvClient resource, NsxvSettings settings) {
      log.debug("Disposing nsxv connection {}", settings.baseURI);
   }

   @Override
   public void check(NsxvClient resource, NsxvSettings settings) throws Exception {
      resource.listEdges();
      nsxvStateRepo.updateState(settings.id, null);
      log.debug("Successfully pinged nsxv {}", settings.baseURI);
   }

   @Override
   public void onError(NsxvClient resource, NsxvSettings settings, Throwable t) {
      nsxvStateRepo.updateState(settings.id, (Exception) t);
      log.debug("Error when talking to nsxv {}", settings.baseURI);
   }
}
