/*
 * Keeps the local manager's replicator records in step with those of online provider peers, on a
 * periodic timer started once at context refresh and only in V2V mode. Each run opens a system
 * session and goes through the online peers marked as provider deployments. For each peer it
 * builds replicator data through CrossPairingService and compares the replicator ids on that
 * peer's site as seen locally and remotely. Only when the two sets differ does it exchange tunnel
 * routes and then sync the remote replicators to the local manager. Per-peer and per-run failures
 * are logged and swallowed. A shared no-op JobExecution lets the job-oriented CrossPairingService
 * methods run outside any job.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.CrossPairingService;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Periodically keeps the local replicator set in sync with the replicators of online provider peer sites.
 */
@Service
public class PeerReplicatorSyncService {
   private static final Logger log = LoggerFactory.getLogger(PeerReplicatorSyncService.class);
   /**
    * The flag is static, so the timer is scheduled at most once per class loader even though
    * Spring may publish ContextRefreshedEvent more than once.
    */
   private static final AtomicBoolean initialized = new AtomicBoolean();
   protected static final NoopJobExecution NOOP_JOB_EXECUTION = new NoopJobExecution();

   protected final PeerRepo peerRepo;
   protected final RuntimeConfig runtimeConfig;
   protected final CrossPairingService crossPairingService;
   protected final RouteManager routeManager;
   protected final ManagerPeerConnector managerPeerConnector;
   protected final TunnelConnector tunnelConnector;
   protected final ScheduledExecutorService scheduler;
   /**
    * The gap in milliseconds between the end of one run and the start of the next comes from
    * site.auto.repair.delay and defaults to 30000.
    */
   protected final long delay;

   public PeerReplicatorSyncService(PeerRepo peerRepo, RuntimeConfig runtimeConfig, CrossPairingService crossPairingService,
         RouteManager routeManager, ManagerPeerConnector managerPeerConnector, TunnelConnector tunnelConnector,
         @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         @Value("${site.auto.repair.delay:30000}") long delay) {
      this.peerRepo = peerRepo;
      this.runtimeConfig = runtimeConfig;
      this.crossPairingService = crossPairingService;
      this.routeManager = routeManager;
      this.managerPeerConnector = managerPeerConnector;
      this.tunnelConnector = tunnelConnector;
      this.scheduler = scheduler;
      this.delay = delay;
   }

   @EventListener(ContextRefreshedEvent.class)
   public void start() {
      // The flag is set before the V2V check, so if the first refresh finds V2V off, a later
      // refresh never schedules the timer.
      if (initialized.compareAndSet(false, true)) {
         if (!runtimeConfig.isV2V()) {
            return;
         }
         log.debug("Scheduling auto-replicator sync at every {} msec", delay);
         // The first run starts after 5000 ms. With a fixed delay, runs never overlap, because
         // each waits for the previous one to finish.
         scheduler.scheduleWithFixedDelay(this::sync, 5000, delay, TimeUnit.MILLISECONDS);
      }
   }

   protected void sync() {
      // The catch-all keeps exceptions from escaping, because a ScheduledExecutorService cancels
      // all later runs of a task that throws.
      try {
         // V2V mode is re-checked on every run, so turning it off stops the work without
         // cancelling the timer.
         if (!runtimeConfig.isV2V()) {
            return;
         }
         if (log.isTraceEnabled()) {
            log.trace("Syncing replicators in remote provider sites...");
         }
         // The session object itself is unused; only its open and close around the peer loop
         // matter.
         try (SystemSession unused = new SystemSession()) {
            peerRepo.findOnlinePeers().stream()
                  .filter(p -> p.isProviderDeployment)
                  .forEach(this::syncPeer);
         }
      } catch (Exception e) {
         log.error("Failed to sync replicators for one or more sites.", e);
      }
   }

   protected void syncPeer(ManagerPeerInfo peerInfo) {
      // The peer client is acquired and closed for each peer. The catch below keeps one failing
      // peer from stopping the others in the same run.
      try (ManagerPeerClient peer = managerPeerConnector.acquire(peerInfo)) {
         CrossPairingService.ReplicatorData replicatorData = crossPairingService.buildReplicatorData(NOOP_JOB_EXECUTION, peerInfo, peer);
         boolean hasChanges = checkForChanges(replicatorData);
         if (hasChanges) {
            log.debug("Provider site {} has changes in its replicator set. Proceeding with update.", peerInfo.site);
            // Routes are exchanged before the replicator sync, and both steps run only when the id
            // sets differ.
            exchangeRoutes(peerInfo, peer);
            crossPairingService.syncRemoteRepsToLocalMgr(NOOP_JOB_EXECUTION, peerInfo, replicatorData);
         }
      } catch (Exception e) {
         log.error("Failed to sync replicators for provider site {}", peerInfo.site, e);
      }
   }

   protected boolean checkForChanges(CrossPairingService.ReplicatorData replicatorData) {
      // Both sets keep only replicators on the peer's site. Mutual containsAll tests set equality;
      // for example, remote {r1, r2} against local {r1} returns true, and an update follows.
      Set<UUID> remoteLocalReps = replicatorData.remoteReplicators.stream()
            .filter(r -> r.site.equals(replicatorData.peer.site))
            .map(r -> r.id)
            .collect(Collectors.toSet());
      Set<UUID> localRemoteReps = replicatorData.localReplicators.stream()
            .filter(r -> r.site.equals(replicatorData.peer.site))
            .map(r -> r.id)
            .collect(Collectors.toSet());
      return !localRemoteReps.containsAll(remoteLocalReps) || !remoteLocalReps.containsAll(localRemoteReps);
   }

   protected void exchangeRoutes(ManagerPeerInfo peerInfo, ManagerPeerClient peer) {
      // Sends the local destination group and receives the peer's. The group is registered through
      // a tunnel client that is closed when registration ends.
      DestinationGroup remoteGroup = peer.exchangeRoutes(routeManager.destinationGroup());
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         routeManager.remoteGroup(remoteGroup, peerInfo, tunnel);
      }
   }

   /**
    * Every callback is a no-op: progress reads as -1, onComplete and onFail return null, and the
    * super constructor gets only nulls.
    */
   public static class NoopJobExecution extends JobExecution<Void> {

      public NoopJobExecution() {
         super(null, null, null, null, null);
      }

      @Override
      public void onProgress(int progress) {
      }

      @Override
      public void onWarning(Exception error, Exception cause) {
      }

      @Override
      public void onWarning(TaskWarning warning) {
      }

      @Override
      public void onProgress(double progress) {
      }

      @Override
      public void touch() {
      }

      @Override
      public Task<Void> onComplete(Void result) {
         return null;
      }

      @Override
      public Task<Void> onFail(Exception e) {
         return null;
      }

      @Override
      public int getProgress() {
         return -1;
      }

      @Override
      public void markAsRunning() {
      }
   }
}
