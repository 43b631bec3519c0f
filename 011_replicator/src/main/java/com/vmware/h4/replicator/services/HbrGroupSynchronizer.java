/*
 * Logs hbrsrv's server details, then asks ManagerStateSynchronizer to exchange state with every
 * manager and logs a warning for each manager whose result holds an error. The details call runs
 * first, so an exception from it stops the sync before any manager is contacted.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.replicator.api.model.StateExchangeResult;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.ServerDetails;
import com.vmware.vlsi.client.VlsiConnection;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Synchronizes replicator state with hbrsrv: logs the hbrsrv server details,
 * then synchronizes state with all managers and logs the managers that failed.
 */
@Service
public class HbrGroupSynchronizer {

   @Autowired
   private ManagerStateSynchronizer managerStateSynchronizer;

   private static final Logger log = LoggerFactory.getLogger(HbrGroupSynchronizer.class);

   public void synchronizeGroups(VlsiConnection hbrConn) {

      log.info("Synchronizing state with hbrsrv.");
      // The stub points at the managed object named HbrServer on the given hbrsrv connection.
      ReplicationManager repMgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");
      ServerDetails serverDetails = repMgr.getServerDetails();
      log.debug("HBR server details: {}", serverDetails);

      StateExchangeResult result = managerStateSynchronizer.syncAll();
      // An absent optional means that manager synced; errors are only logged, never thrown, so one
      // failing manager does not stop this method.
      for (Map.Entry<UUID, ApiOptional<ApiError>> entry : result.stateExchangeErrors.entrySet()) {
         if (entry.getValue().isPresent()) {
            log.warn("Unable to sync replications with manager {} - error: {}", entry.getKey(), entry.getValue().get());
         }
      }
   }

}
