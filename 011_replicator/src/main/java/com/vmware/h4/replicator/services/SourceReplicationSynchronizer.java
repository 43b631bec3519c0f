/*
 * Reconciles the source replications recorded for one manager. It first resets the monitor's
 * cached states for all of them. It then destroys source jobs for ids the repository's findAll no
 * longer returns, and disables the HBR filter for the given recovered replications that still have
 * an active filter.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.monitoring.source.SourceGroupMonitor;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SourceReplicationSynchronizer {

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected SourceGroupMonitor sourceGroupMonitor;

   private static final Logger log = LoggerFactory.getLogger(SourceReplicationSynchronizer.class);

   public void synchronize(UUID managerId, List<String> recoveredReplications) {
      final Collection<String> dbReplications = sourceReplicationRepo.getReplicationIds(managerId);
      final Collection<String> managerReplications =
            sourceReplicationRepo.findAll().stream().map(dest -> dest.id).collect(Collectors.toList());

      // Runs before removeAll, so the monitor receives the manager's full id list, not only the
      // stale ids.
      sourceGroupMonitor.resetCachedStates(dbReplications);

      // removeAll edits the repository's collection in place, so it must be modifiable. Afterwards
      // it holds only this manager's ids that are missing from findAll.
      dbReplications.removeAll(managerReplications);
      log.debug("Found source replications {} removed in manager {}", dbReplications, managerId);

      // Destroy and disable jobs are both created inside one system session, which is closed once
      // both loops finish.
      try (SystemSession systemSession = new SystemSession()) {
         dbReplications.forEach(rep -> jobFactory.destroySourceJob(rep));

         sourceReplicationRepo.filterByActiveHbrFilter(managerId, recoveredReplications)
                 .forEach(r -> jobFactory.disableFilter(r));

      }
   }
}
