/*
 * Finds the replication ids that getReplicationIds returns for one manager but that are not among
 * the ids from findAll, and starts a destroy job for each. Cached group states are reset for the
 * whole manager list before this filtering, and the jobs are created inside a system session that
 * keeps all disks and the LWD proxy.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;

import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Component that synchronizes db state with states from managers.
 *
 * Replications that are present in the DB but not in the manager
 * are destroyed.
 */
@Service
public class DestinationReplicationSynchronizer {

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected DestinationGroupMonitor destinationGroupMonitor;

   private static final Logger log = LoggerFactory.getLogger(DestinationReplicationSynchronizer.class);

   /**
    * Passed as the second StopDestinationSettings argument, so the destroy jobs leave the LWD
    * proxy in place.
    */
   private static final boolean DO_NOT_CLEANUP_LWD_PROXY = false;

   public void synchronize(UUID managerId) {
      // removeAll mutates this collection below, so the repository must return a modifiable one.
      Collection<String> dbReplications = destinationReplicationRepo.getReplicationIds(managerId);
      Collection<String> managerReplications = destinationReplicationRepo.findAll().stream().map(dest -> dest.id).collect(Collectors.toList());
      // Reset covers every stored id for the manager, including those about to be destroyed.
      destinationGroupMonitor.resetCachedStates(dbReplications);

      dbReplications.removeAll(managerReplications);
      log.debug("Found destination replications {} removed in manager {}", dbReplications, managerId);
      // The system session stays open until every job is created; REMOVE_NONE keeps all disks.
      try (SystemSession systemSession = new SystemSession()) {
         dbReplications.forEach(rep -> jobFactory.destroyDestinationJob(rep, new StopDestinationSettings(DiskCleanup.REMOVE_NONE, DO_NOT_CLEANUP_LWD_PROXY)));
      }
   }
}
