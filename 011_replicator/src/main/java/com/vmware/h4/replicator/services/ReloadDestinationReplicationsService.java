/*
 * Runs a periodic background pass that re-creates destination replication jobs for every
 * replication the repository has marked for reload. The pass is scheduled once the Spring context
 * has refreshed. Each run reads the marked ids, touches the manager connection of the first one,
 * and drops ids that already have an active destroy task. It then builds one reload job per
 * remaining id inside a single system session, with per-job MDC thread configuration.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.thread.ModifyingMDCThreadConfigurer;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.jobengine.ReplicatorTaskRepo;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;

import java.util.List;
import java.util.Set;
import java.util.UUID;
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

@Service
public class ReloadDestinationReplicationsService {

   private static final Logger log = LoggerFactory.getLogger(ReloadDestinationReplicationsService.class);

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected ReplicatorTaskRepo taskRepo;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   @Qualifier("healthCheckScheduler")
   protected ScheduledExecutorService scheduler;

   /**
    * Period in minutes between reload passes; with the default 10, passes start at 0, 10, 20
    * minutes and so on. A value of zero or less makes scheduleAtFixedRate throw
    * IllegalArgumentException.
    */
   @Value("${reload.groups.delay:10}")
   protected int delay;

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // The initial delay is 0, so the first pass runs right after startup. Each
      // ContextRefreshedEvent delivered to this listener schedules another periodic task.
      scheduler.scheduleAtFixedRate(this::reloadHbrGroups, 0, delay, TimeUnit.MINUTES);
   }

   /**
    * Every exception is caught and logged because a periodic task that throws is not run again by
    * a ScheduledExecutorService. Without this, one failed pass would stop all later reloads.
    */
   protected void reloadHbrGroups() {
      try {
         reloadHbrGroupsImpl();
      } catch (Exception e) {
         log.error("Failed to reload HBR groups", e);
      }
   }

   protected void reloadHbrGroupsImpl() {
      final List<String> groupsMarkedToReload = destinationReplicationRepo.findAllReplicationIdsForReload();
      log.debug("Groups to reload: {}", groupsMarkedToReload);
      if (groupsMarkedToReload.isEmpty()) {
         return;
      }

      // Only the manager of the first marked id is looked up. Its client, if acquire returns one,
      // is closed straight away before any job is built.
      final UUID managerId = destinationReplicationRepo.findManagerIdByReplicationId(groupsMarkedToReload.get(0));
      final ManagerPeerClient managerClient = managerConnector.acquire(managerId);
      if (managerClient != null) {
         managerClient.close();
      }

      final Set<String> replicationsWithActiveStop = taskRepo.findReplicationIdsWithActiveDestroyTask();
      // removeAll changes the repository's list in place, so that list must be modifiable. Ids
      // with an active destroy task get no reload job.
      groupsMarkedToReload.removeAll(replicationsWithActiveStop);

      try (SystemSession session = new SystemSession()) {
         // If one reload throws, forEach stops and the remaining ids wait for the next pass.
         groupsMarkedToReload.forEach(id -> withOpIdThreadConfigurer(() -> jobFactory.reloadDestinationJob(id)));
      }
   }

   /**
    * Wraps a single job so the MDC configuration is set before it runs and cleared afterwards,
    * even if it throws. A failing clear is only logged, so it neither hides the job's own
    * exception nor stops the loop.
    */
   protected void withOpIdThreadConfigurer(Runnable r) {
      final ThreadConfigurer<?> opIdConfigurer =
            ThreadConfigurer.initialize(ModifyingMDCThreadConfigurer.class);
      try {
         opIdConfigurer.configure();
         r.run();
      } finally {
         try {
            opIdConfigurer.clear();
         } catch (Exception e) {
            log.error("Error while trying to clear thread configuration", e);
         }
      }
   }
}
