/*
 * Serves the manager's replication API. Most per-replication operations first resolve the
 * replication through getReplicationInfo, which enforces owner, admin and peer-site visibility.
 * They then either hand off to a JobFactory job that returns an H4ApiTask, or open a
 * ReplicatorClient to the destination replicator and make one synchronous call. Bulk placement
 * lookups fan out to several replicators at once through parallelReplicatorCall, on a dedicated
 * pool with a shared timeout. Paged listing can filter by derived health, connection and recovery
 * state, which applyInMemoryFilter computes from all stored source and destination states and
 * turns into an explicit id list for the repository query. Two background tasks, scheduled when
 * the Spring context refreshes, start postponed replications and stop expired dormant ones under a
 * system session.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.exceptions.common.TimeoutException;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsPlacementResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationSettings;
import com.vmware.h4.manager.api.replication.ReplicationsNumericSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.VirtualHardwareUsageSummary;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.model.ReplicationOverallHealthDetails;
import com.vmware.h4.manager.peer.services.replication.ReplicationProviderService;
import com.vmware.h4.manager.replicator.SourceMonitorEnabler;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.repo.RpoViolationPeriodRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.rrdb.DiskUsageService;
import com.vmware.h4.manager.rrdb.TrafficService;
import com.vmware.h4.manager.util.StateResolver;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state of its own; every field is either an injected collaborator or a constant.
 */
@Service
public class ReplicationService implements ReplicationProviderService {
   private static final Logger log = LoggerFactory.getLogger(ReplicationService.class);
   /**
    * One minute before the first run, then five minutes between the end of one run and the start
    * of the next.
    */
   private static final long START_POSTPONED_INITIAL_DELAY_MS = 60000;
   private static final long START_POSTPONED_DELAY_MS = 300000;
   /**
    * Same timing as the postponed-start monitor: one minute before the first run, then five
    * minutes between runs.
    */
   private static final long DELETE_DORMANT_INITIAL_DELAY_MS = 60000;
   private static final long DELETE_DORMANT_DELAY_MS = 300000;
   /**
    * Twenty seconds for a whole parallelReplicatorCall batch, shared by all replicators in it
    * rather than granted to each one.
    */
   private static final long PARALLEL_REPLICATOR_CALL_TIMEOUT_MS = 20000;
   
   @Autowired
   protected ReplicationRepo replicationRepo;
   
   @Autowired
   protected DestinationStateRepo destinationStateRepo;
   
   @Autowired
   protected ReplicatorRepo replicatorRepo;
   
   /**
    * Opens ReplicatorClient instances by replicator id or ReplicatorInfo; every use in this class
    * closes the client through try-with-resources.
    */
   @Autowired
   protected ReplicatorConnector replicatorConnector;
   
   @Autowired
   protected JobFactory jobFactory;
   
   @Autowired
   protected H4SecurityHolder securityHolder;
   
   /**
    * Latest VM hardware configuration keyed by replication id; a miss makes getVirtualHardwareImpl
    * return VirtualHardware.EMPTY.
    */
   @Autowired
   protected VmConfigCache vmConfigCache;
   
   @Autowired
   protected SourceMonitorEnabler sourceMonitorEnabler;
   
   /**
    * Runs the two fixed-delay background monitors scheduled by the ContextRefreshedEvent
    * listeners.
    */
   @Autowired
   @Qualifier("syncManagerPool")
   protected ScheduledExecutorService syncManagerPool;

   /**
    * Used only to obtain the set of online replicators when deriving data connection state in
    * applyInMemoryFilter.
    */
   @Autowired
   @Qualifier("replicatorStateRepo")
   protected PeerStateRepo stateRepo;

   /**
    * Derives data connection state and overall health from raw source and destination state for
    * applyInMemoryFilter.
    */
   @Autowired
   protected StateResolver stateResolver;

   @Autowired
   protected SourceStateRepo sourceStateRepo;

   @Autowired
   protected PagingUtil pagingUtil;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected TrafficService trafficService;

   @Autowired
   protected DiskUsageService diskUsageService;
   
   @Autowired
   protected RpoViolationPeriodRepo rpoViolationPeriodRepo;

   /**
    * Pool for parallelReplicatorCall; the invokeAll timeout cancels any tasks still running on it
    * when the batch expires.
    */
   @Autowired
   @Qualifier("parallelReplicatorPool")
   protected ExecutorService parallelRepPool;
   
   /**
    * A ScheduledExecutorService stops rescheduling a fixed-delay task once a run throws. For this
    * reason startPostponedReplications catches every Exception itself.
    */
   @EventListener(ContextRefreshedEvent.class)
   public void startPostponedReplicationsMonitor() {
      this.syncManagerPool.scheduleWithFixedDelay(this::startPostponedReplications,
                                                  START_POSTPONED_INITIAL_DELAY_MS,
                                                  START_POSTPONED_DELAY_MS,
                                                  TimeUnit.MILLISECONDS);
   }

   /**
    * deleteExpiredDormantReplications likewise catches its own exceptions, so a single failed run
    * does not end the schedule.
    */
   @EventListener(ContextRefreshedEvent.class)
   public void startDormantReplicationMonitor() {
      this.syncManagerPool.scheduleWithFixedDelay(this::deleteExpiredDormantReplications,
              DELETE_DORMANT_INITIAL_DELAY_MS,
              DELETE_DORMANT_DELAY_MS,
              TimeUnit.MILLISECONDS);
   }

   /**
    * Resolves a replication that owner can see, or any replication when isAdmin is true. A
    * peer-manager caller must also match the replication's source site. A mismatch throws the same
    * ReplicationNotFoundException as a missing replication, so a peer sees one error for both
    * cases.
    */
   public ReplicationInfo getReplicationInfo(String replicationId, String owner, boolean isAdmin) {
      Optional<ReplicationInfo> replicationInfo = this.replicationRepo.getReplication(replicationId,
                                                                                      owner,
                                                                                      isAdmin);
      if (!replicationInfo.isPresent()) {
         throw new ReplicationNotFoundException(replicationId);
      }

      if (this.securityHolder.getManagerPeerDetailsOptional().isPresent()) {
         String peerSite = this.securityHolder.getManagerPeerDetails().getSite();
         if (!peerSite.equals(replicationInfo.get().settings.sourceLocation.site)) {
            throw new ReplicationNotFoundException(replicationId);
         }
      }
      return replicationInfo.get();
   }
   
   @Override
   public ReplicationInfo getReplicationInfo(String replicationId) {
      // Peer managers are passed as admin so the repository lookup is not limited by owner; the
      // site check in the three-argument overload then narrows them to replications sourced at
      // their own site.
      return this.getReplicationInfo(replicationId,
                                     this.securityHolder.getPrincipal(),
                                     this.securityHolder.isAnyAdmin() || this.securityHolder.getManagerPeerDetailsOptional().isPresent());
   }
   
   @Override
   public QueryResult<ReplicationInfo> getPagedReplications(ReplicationQuery query) {
      // When filters on health, connection or recovery state are present, applyInMemoryFilter
      // replaces them with an explicit id list; an empty list means nothing matched.
      query = applyInMemoryFilter(query);

      // Returns at once rather than querying the repository with an empty id list. Offset and
      // limit still pass through PagingUtil, so the page metadata has the same form as a normal
      // response.
      if (query.ids.isPresent() && query.ids.get().isEmpty()) {
         return new QueryResult<>(Collections.emptyList(), 0, this.pagingUtil.offset(query.offset), this.pagingUtil.limit(query.limit));
      }
      
      return this.replicationRepo.replications(this.securityHolder.getPrincipal(),
                                              this.securityHolder.isAnyAdmin() || this.securityHolder.getManagerPeerDetailsOptional().isPresent(),
                                              query);
   }
   
   @Override
   public H4ApiTask<ReplicationInfo> startReplication(StartReplicationSettings settings) {
      return this.startReplication(settings, Optional.empty());
   }
   
   /**
    * onPremAuth reaches the job unchanged; the interface overload always sends Optional.empty().
    */
   public H4ApiTask<ReplicationInfo> startReplication(StartReplicationSettings settings, Optional<String> onPremAuth) {
      return this.jobFactory.startReplicationJob(settings, onPremAuth);
   }
   
   @Override
   public H4ApiTask<Void> stopReplication(String replicationId, StopSettings stopSettings) {
      // Each lifecycle operation below resolves the replication first. A caller without access
      // therefore gets ReplicationNotFoundException before any job is created.
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.stopReplicationJob(replicationInfo, stopSettings);
   }

   @Override
   public H4ApiTask<ReplicationInfo> pauseReplication(String replicationId) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.pauseReplicationJob(replicationInfo);
   }

   @Override
   public H4ApiTask<ReplicationInfo> resumeReplication(String replicationId) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.resumeReplicationJob(replicationInfo);
   }

   @Override
   public H4ApiTask<ReplicationInfo> syncReplication(String replicationId) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.syncReplicationJob(replicationInfo);
   }

   @Override
   public H4ApiTask<RecoveryInfo> migrateReplication(String replicationId,
                                                     MigrationSettings migrationSettings) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.plannedMigrationJob(replicationInfo, migrationSettings);
   }
   
   @Override
   public H4ApiTask<RecoveryInfo> failoverReplication(String replicationId,
                                                      FailoverSettings failoverSettings) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.failoverJob(replicationInfo, failoverSettings, true);
   }
   
   @Override
   public H4ApiTask<RecoveryInfo> failoverTestReplication(String replicationId,
                                                          FailoverTestSettings failoverSettings) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.failoverTestJob(replicationInfo, failoverSettings);
   }

   @Override
   public H4ApiTask<Void> cleanupFailoverTest(String replicationId) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.cleanupFailoverTestJob(replicationInfo);
   }

   /**
    * Filters only by owner and isAdmin, with no peer-site check. Ids with no visible replication
    * are simply absent from the returned list.
    */
   public List<ReplicationInfo> bulkGetReplications(Set<String> ids, String owner, boolean isAdmin) {
      return this.replicationRepo.getReplications(ids, owner, isAdmin);
   }
   
   @Override
   public BulkReplicationsPlacementResponse bulkGetReplicationPlacements(Set<String> ids) {
      // Groups visible replications by destination replicator so each replicator is called once
      // with its own ids. For example, r1 and r2 on replicator A plus r3 on B give {A:{r1,r2},
      // B:{r3}}. Ids the caller cannot see are dropped here and get no placement.
      Map<UUID, Set<String>> replicationsByReplicator = this.replicationRepo.getReplications(ids, this.securityHolder.getPrincipal(), this.securityHolder.isAnyAdmin())
            .stream()
            .collect(Collectors.groupingBy(r -> r.settings.destinationLocation.replicatorId,
                                           Collectors.mapping(r -> r.id, Collectors.toSet())));

      // The flattener merges the per-replicator maps into one, and Collectors.toMap throws
      // IllegalStateException if two responses carry the same key. With no visible replications
      // the key set is empty, no call is made and the result is an empty map.
      Map<String, ReplicationPlacement> result = parallelReplicatorCall(replicationsByReplicator.keySet(),
                                                                                 replicatorId -> bulkGetReplicationPlacements(replicatorId, replicationsByReplicator.get(replicatorId)),
                                                                                 responses -> responses
                                                                                       .stream()
                                                                                       .flatMap(response -> response.entrySet().stream())
                                                                                       .collect(Collectors.<Map.Entry<String, ReplicationPlacement>, String, ReplicationPlacement>toMap(e -> e.getKey(),
                                                                                                                                                                                        e -> e.getValue())));

      return new BulkReplicationsPlacementResponse(result);
   }
   
   /**
    * One destination-replicator call per group; the client is closed whether the call returns or
    * throws.
    */
   protected Map<String, ReplicationPlacement> bulkGetReplicationPlacements(UUID replicatorId, Set<String> replicationIds) {
      try (ReplicatorClient destRep = this.replicatorConnector.acquire(replicatorId)) {
         return destRep.bulkReplicationPlacements(new BulkReplicationsRequest(replicationIds)).placements;
      }
   }
   
   /**
    * Runs repCall once per replicator id on parallelRepPool and applies flattener to the results
    * in future order. Any failed or timed-out call fails the whole method, and the results already
    * received from other replicators are then discarded.
    */
   protected <R> R parallelReplicatorCall(Set<UUID> replicatorIds,
                                          Function<UUID, R> repCall,
                                          Function<Collection<R>, R> flattener) {
      try {
         // The configurers are initialised once on the calling thread. Each worker task applies
         // them with configure() before its call and removes them with clear() in finally, so a
         // pooled thread does not carry them into its next task.
         List<ThreadConfigurer<?>> thConfigs = ThreadConfigurer.initializeAll(ThreadConfig.THREAD_CONFIGURERS);
         List<Callable<R>> calls = replicatorIds
               .stream()
               .map(rid -> ((Callable<R>) () -> {
                  thConfigs.forEach(tc -> tc.configure());
                  try {
                     return repCall.apply(rid);
                  } finally {
                     thConfigs.forEach(tc -> tc.clear());
                  }
               }))
               .collect(Collectors.toList());
         
         // invokeAll blocks until every task completes or the 20 second batch timeout elapses;
         // tasks still unfinished at that point are cancelled.
         List<Future<R>> futures = this.parallelRepPool.invokeAll(calls, PARALLEL_REPLICATOR_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
         
         List<R> rawResults = futures
               .stream()
               .map(f -> {
                  try {
                     return f.get();
                  } catch (CancellationException cee) {
                     throw new TimeoutException("replicator");
                  } catch (ExecutionException ee) {
                     if (ee.getCause() instanceof GenericServerException) {
                        throw (GenericServerException) ee.getCause();
                     }
                     
                     throw new GenericServerException(ee.getCause());
                  } catch (Exception e) {
                     throw new GenericServerException(e);
                  }
               })
               .collect(Collectors.toList());
         
         return flattener.apply(rawResults);
      } catch (InterruptedException ie) {
         // An interruption while waiting in invokeAll is reported as a generic server error rather
         // than propagated as InterruptedException.
         throw new GenericServerException("Unable to call all required replicators");
      }
   }
   
   public void bulkUpdateSyncTime(Set<String> ids, String owner, boolean isAdmin, long syncTime) {
      // The set is copied into a list because the repository method takes a list; owner and
      // isAdmin are passed through unchanged.
      this.replicationRepo.updateInitialSyncTime(new ArrayList<>(ids), owner, isAdmin, syncTime);
   }

   @Override
   public QueryResult<ReplicationInstanceDetails> getReplicationInstances(ReplicationInstanceQuery query)  {
      ReplicationInfo replication = getReplicationInfo(query.replicationId);
      // Instance listing is served by the destination replicator, scoped to the replication's
      // owner rather than the caller. findByInstanceId(...).get() throws NoSuchElementException
      // when no replicator record exists for that id.
      ReplicatorInfo dstReplicator = this.replicatorRepo.findByInstanceId(replication.settings.destinationLocation.replicatorId).get();
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.getDestinationReplicationInstances(replication.owner, query);
      }
   }

   @Override
   public ReplicationPlacement getReplicationPlacement(String replicationId)  {
      ReplicationInfo replication = getReplicationInfo(replicationId);
      // Placement is read directly from the destination replicator holding the replica, after the
      // access check above.
      ReplicatorInfo dstReplicator = this.replicatorRepo.findByInstanceId(replication.settings.destinationLocation.replicatorId).get();
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.replicationPlacement(replication.id);
      }
   }

   @Override
   public RecoverySettings getRecoverySettings(String replicationId)  {
      return getRecoverySettings(getReplicationInfo(replicationId));
   }

   /**
    * Overload for callers that already hold a ReplicationInfo; it performs no access check of its
    * own.
    */
   public RecoverySettings getRecoverySettings(ReplicationInfo replication)  {
      ReplicatorInfo dstReplicator = this.replicatorRepo.findByInstanceId(replication.settings.destinationLocation.replicatorId).get();
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.recoverySettings(replication.id);
      }
   }

   @Override
   public H4ApiTask<RecoverySettings> updateRecoverySettings(String replicationId, RecoverySettings settings)  {
      ReplicationInfo replication = getReplicationInfo(replicationId);
      // Recovery settings change through a job, so the caller gets a task to track rather than the
      // new settings at once.
      return jobFactory.recoverySettingsJob(replication, settings);
   }

   @Override
   public H4ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(BulkRecoverySettingsRequest request)  {
      // A copy is needed because removeAll on the keySet view would delete entries from the
      // request's map, and that map is later passed to the job.
      Set<String> requestedReplications =
            new HashSet<>(request.replicationToRecoverySettings.keySet());

      List<ReplicationInfo> replications =
            replicationRepo.getReplications(requestedReplications,
                                            securityHolder.getPrincipal(),
                                            securityHolder.isAdmin());

      // Whatever remains was either missing or not visible. For example, requesting {a,b,c} when
      // only a and b are visible leaves {c}, and the whole request fails without naming c.
      requestedReplications.removeAll(replications.stream()
                                                  .map(replication -> replication.id)
                                                  .collect(Collectors.toSet()));

      if (!requestedReplications.isEmpty()) {
         // user does not have access to all replications
         throw new NotFoundException();
      }

      return jobFactory.bulkValidateRecoverySettings(replications, request.replicationToRecoverySettings);
   }

   @Override
   public void validateSourceVmVHV(String replicationId, String resourcePoolId) {
      ReplicationInfo replication = getReplicationInfo(replicationId);
      ReplicatorInfo dstReplicator = this.replicatorRepo.findByInstanceId(replication.settings.destinationLocation.replicatorId).get();
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         // The call returns nothing, so a failed validation can reach the caller only as an
         // exception from the client.
         client.validateSourceVmVHV(replication.id, resourcePoolId);
      }
   }

   /**
    * No access check here; callers pass a replication they have already resolved, as with
    * getReplicationArchiveInstance.
    */
   public QueryResult<ReplicationInstanceDetails> getArchivedReplicationInstances(ReplicationInfo replication, ReplicationInstanceQuery query)  {
      ReplicatorInfo dstReplicator = this.replicatorRepo.findByInstanceId(replication.settings.destinationLocation.replicatorId).get();
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.getDestinationArchivedReplicationInstances(replication.owner, query);
      }
   }
   
   @Override
   public ReplicationInstanceDetails getReplicationInstance(String replicationId, String instanceId) {
      ReplicationInfo replication = getReplicationInfo(replicationId);
      ReplicatorInfo dstReplicator = this.replicatorRepo.getByInstanceId(replication.settings.destinationLocation.replicatorId);
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.getDestinationReplicationInstance(replication.owner, replication.id, instanceId);
      }
   }

   @Override
   public H4ApiTask<Void> pruneReplicationInstance(String replicationId, String instanceId)  {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      return this.jobFactory.pruneInstanceJob(replicationInfo, instanceId);
   }

   /**
    * Archived instances are read from the destination replicator under the replication's owner; no
    * access check is made in this method.
    */
   public ReplicationInstanceDetails getReplicationArchiveInstance(ReplicationInfo replication, String instanceId) {
      ReplicatorInfo dstReplicator = this.replicatorRepo.getByInstanceId(replication.settings.destinationLocation.replicatorId);
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.getDestinationReplicationArchiveInstance(replication.owner, replication.id, instanceId);
      }
   }

   @Override
   public ReplicationInstanceDetails pinReplicationInstance(String replicationId, String instanceId) {
      ReplicationInfo replication = getReplicationInfo(replicationId);
      ReplicatorInfo dstReplicator = this.replicatorRepo.getByInstanceId(replication.settings.destinationLocation.replicatorId);
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         // Pinning and unpinning are synchronous calls on the destination replicator that return
         // its updated instance details, whereas pruning goes through a job.
         return client.pinInstance(replication.owner, replication.id, instanceId);
      }
   }

   @Override
   public ReplicationInstanceDetails unpinReplicationInstance(String replicationId, String instanceId) {
      ReplicationInfo replication = getReplicationInfo(replicationId);
      ReplicatorInfo dstReplicator = this.replicatorRepo.getByInstanceId(replication.settings.destinationLocation.replicatorId);
      try (ReplicatorClient client = this.replicatorConnector.acquire(dstReplicator)) {
         return client.unpinInstance(replication.owner, replication.id, instanceId);
      }
   }

   @Override
   public H4ApiTask<ReplicationInfo> reconfigureReplication(String replicationId, ReconfigureSettings settings) {
      ReplicationInfo replication = this.getReplicationInfo(replicationId);
      return this.jobFactory.reconfigureReplicationJob(replication, settings);
   }

   @Override
   public H4ApiTask<ReplicationInfo> reverseReplication(String replicationId) {
      return this.jobFactory.reverseJob(getReplicationInfo(replicationId));
   }
   
   @Override
   public H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisks(String replicationId, DiskSettings diskSettings) {
      ReplicationInfo replicationInfo = this.getReplicationInfo(replicationId);
      // false is the same pause flag that reconfigureVmDisks computes; this user-requested path
      // always passes false.
      return this.jobFactory.reconfigureDisksJob(replicationInfo, diskSettings, false);
   }
   
   @Override
   public H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaFiles(String replicationId, ReplicationPlacement moveSettings) {
      return this.jobFactory.moveReplicaJob(getReplicationInfo(replicationId), moveSettings);
   }
   
   @Override
   public H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaFiles(String replicationId) {
      return this.jobFactory.cancelMoveReplicaJob(getReplicationInfo(replicationId));
   }
   
   @Override
   public DataPoint replicationRealtimeTrafficSample(String replicationId) {
      // Access is checked by resolving the replication, which is handed whole to the traffic
      // service; the sample-series methods below pass only the id.
      return this.trafficService.realtimeSample(getReplicationInfo(replicationId));
   }
   
   @Override
   public DataPoints replicationTrafficSamples(String replicationId,
                                               Optional<Boolean> outbound,
                                               Optional<Interval> interval,
                                               Optional<Long> start,
                                               Optional<Long> end) {
      return this.trafficService.getReplicationSamples(replicationId, outbound, interval, start, end);
   }
   
   @Override
   public DataPoints replicationDiskUsageSamples(String replicationId,
                                                  Optional<Interval> interval,
                                                  Optional<Long> start,
                                                  Optional<Long> end) {
      return this.diskUsageService.getSamples(replicationId, interval, start, end);
   }
   
   @Override
   public DataPoints replicationAvgDiskUsageSamples(String replicationId,
                                                    Optional<Interval> interval,
                                                    Optional<Long> start,
                                                    Optional<Long> end) {
      return this.diskUsageService.getAvgSamples(replicationId, interval, start, end);
   }
   
   @Override
   public DataPoints replicationMaxDiskUsageSamples(String replicationId,
                                                    Optional<Interval> interval,
                                                    Optional<Long> start,
                                                    Optional<Long> end) {
      return this.diskUsageService.getMaxSamples(replicationId, interval, start, end);
   }

   /**
    * Returns the destination's replicated disks minus those recorded as excluded, or an empty list
    * when no destination state is stored. No access check; callers pass a resolved replication.
    */
   public List<ReplicatedDiskInfo> getReplicatedDisks(ReplicationInfo replication) {
      Optional<DestinationReplicationState> destState = this.destinationStateRepo.findById(replication.id);
      if (!destState.isPresent()) {
         return Collections.emptyList();
      }
      
      Set<UUID> excluded = this.replicationRepo.findExcludedDisks(replication.id);
      return destState.get()
                      .replicatedDisks
                      .stream()
                      .filter(disk -> !excluded.contains(disk.uuid))
                      .collect(Collectors.toList());
   }
   
   public void onVmsChanged(List<VmConfigInfo> vmConfigs) {
      // The principal here is the calling replicator's instance id and must parse as a UUID, since
      // UUID.fromString throws IllegalArgumentException otherwise.
      UUID replicatorId = UUID.fromString(this.securityHolder.getPrincipal());
      
      // peek runs reconfigureVmDisks for each config whose disks changed, because collect drives
      // the stream to completion. The collected ids are then force-enabled for source monitoring.
      // The info sync job receives every config, changed or not.
      Set<String> withChangedDisks = vmConfigs
            .stream()
            .filter(vmConfig -> haveDisksChanged(replicatorId, vmConfig))
            .peek(vmConfig -> reconfigureVmDisks(vmConfig))
            .map(vmConfig -> vmConfig.vmRef.replicationId)
            .collect(Collectors.toSet());
      this.sourceMonitorEnabler.forceEnableSourceMonitoring(withChangedDisks);
      this.jobFactory.sourceVmInfoSyncJob(vmConfigs);
   }
   
   public boolean isReplicationEnabled(ReplicationSettings settings) {
      // True when a replication already exists for this vcId and vmId pair.
      return this.replicationRepo.exists(settings.vcId, settings.vmId);
   }
   
   @Override
   public Map<UUID, String> getRecoveredContentIds(String vcId, String vmId) {
      Map result = Collections.emptyMap();
      // Finds the destination state whose recovered VM is vcId/vmId and returns that replication's
      // recovered disks; the map stays empty when no replication recovered this VM.
      Optional<DestinationReplicationState> byRecoveredVm = destinationStateRepo.findByRecoveredVm(vcId, vmId);
      if (byRecoveredVm.isPresent()) {
         result = replicationRepo.findRecoveredDisks(byRecoveredVm.get().id);
      }
      return result;
   }

   @Override
   public List<ReplicatedDiskInfo> getReplicatedDisks(String replicationId) {
      return getReplicatedDisks(getReplicationInfo(replicationId));
   }
   
   @Override
   public VirtualHardware getVirtualHardware(String replicationId) {
      // Called only for its access check; the result is discarded and the hardware is looked up by
      // id.
      getReplicationInfo(replicationId);
      
      return getVirtualHardwareImpl(replicationId);
   }

   /**
    * Builds hardware from the cached VM config plus storage summed from the destination's disks. A
    * missing cache entry returns VirtualHardware.EMPTY. A missing destination state keeps CPU,
    * memory and NIC data but takes storageMB from VirtualHardware.EMPTY.
    */
   private VirtualHardware getVirtualHardwareImpl(String replicationId) {
      VmConfigInfo info = this.vmConfigCache.get(replicationId);
      if (info == null) {
         return VirtualHardware.EMPTY;
      }

      Integer storageMB;
      Optional<DestinationReplicationState> destinationReplicationState = destinationStateRepo.findById(replicationId);
      if (destinationReplicationState.isEmpty()) {
         log.warn("No DestinationReplicationState entry for replication {}", replicationId);
         storageMB = VirtualHardware.EMPTY.storageMB;
      } else {
         // Each disk is converted to MiB and truncated before summing: 10737418240 bytes / 1048576
         // gives 10240, while a 1.5 MiB disk counts as 1. Excluded disks are included in the sum,
         // unlike in getReplicatedDisks.
         storageMB = destinationReplicationState.get().replicatedDisks.stream()
               .mapToInt(disk -> (int) (disk.capacityBytes / Math.pow(1024, 2)))
               .sum();
      }

      return new VirtualHardware(info.hwInfo.numCpu,
                                 info.hwInfo.numCoresPerSocket,
                                 info.hwInfo.memoryCapacity,
                                 storageMB,
                                 info.hwInfo.nics);
   }

   /**
    * When any source sites are given they take precedence, replicationIds is ignored, and
    * replications are selected by source site and owner. Each repository query also receives
    * whether its set is empty as a separate flag.
    */
   public Map<String, VirtualHardware> bulkVirtualHardware(Set<String> replicationIds, String owner, boolean isAdmin,
                                                           Set<String> sourceSites) {
      Map<String, VirtualHardware> virtualHardwares = new HashMap<>();
      Set<String> ids = sourceSites.isEmpty()
            ? replicationRepo.findIdsByIdsAndOwner(replicationIds, replicationIds.isEmpty(), owner, isAdmin)
            : replicationRepo.findIdsBySourceSitesAndOwner(sourceSites, sourceSites.isEmpty(), owner, isAdmin);
      // Ids without a cached VM config still get an entry, set to VirtualHardware.EMPTY.
      for (String id : ids) {
         VirtualHardware vmConfig = getVirtualHardwareImpl(id);
         virtualHardwares.put(id, vmConfig);
      }
      return virtualHardwares;
   }

   /**
    * Totals hardware for ongoing replications whose destination is this site, optionally limited
    * to the given source sites. Each uncached replication adds VirtualHardware.EMPTY's values, and
    * a null storageMB counts as 0.
    */
   public VirtualHardwareUsageSummary virtualHardwareUsageSummary(String owner, boolean isAdmin, Set<String> sourceSites) {
      Set<String> ids = replicationRepo.findOngoingIdsByDestSiteAndSourceSites(owner, isAdmin, runtimeConfig.localSite(), sourceSites);
      int cpus = 0;
      int memoryMB = 0;
      int storageMB = 0;
      for (String id : ids) {
         VirtualHardware vmConfig = getVirtualHardwareImpl(id);
         cpus += vmConfig.cpus;
         memoryMB += vmConfig.memoryMB;
         storageMB += vmConfig.storageMB == null ? 0 : vmConfig.storageMB;
      }
      return new VirtualHardwareUsageSummary(cpus, memoryMB, storageMB);
   }

   /**
    * Aligns the replication's disk settings with the VM's current hardware. Exclusions are stored
    * by UUID, but the job takes disk keys, so each excluded UUID still on the VM is translated to
    * its current key. Excluded UUIDs no longer on the VM are dropped.
    */
   protected void reconfigureVmDisks(VmConfigInfo vmConfig) {
      // find source replication
      Optional<ReplicationInfo> replication = getSourceReplication(vmConfig); 
      
      if (!replication.isPresent()) {
         return;
      }
      
      Set<UUID> excludedDisks = this.replicationRepo.findExcludedDisks(replication.get().id);
      List<Integer> excludedDiskKeys =
            vmConfig.hwInfo
                    .disks
                    .stream()
                    .filter(disk -> excludedDisks.contains(disk.uuid))
                    .mapToInt(disk -> disk.diskKey)
                    .boxed()
                    .collect(Collectors.toList());

      // pause only if an included disk is not yet configured for replication
      boolean shouldPause =
            vmConfig.hwInfo
                    .disks
                    .stream()
                    .filter(disk -> !excludedDisks.contains(disk.uuid))
                    .map(disk -> disk.uuid)
                    .anyMatch(uuid -> !vmConfig.configuredDisks.contains(uuid));

      // Job creation runs inside a SystemSession, which the try block closes as soon as the job
      // has been created.
      try (SystemSession session = new SystemSession()) {
         this.jobFactory.reconfigureDisksJob(replication.get(),
                                             new DiskSettings(excludedDiskKeys, Collections.emptyList(), null),
                                             shouldPause);
      }
   }
   
   /**
    * Reports true when the VM's hardware disks and the replication's configured disks disagree.
    * Example: hardware {A,B,C}, excluded {C} and configured {A,B} give included {A,B}; 2+1 is 3, 2
    * equals 2 and all are present, so the result is false.
    */
   protected boolean haveDisksChanged(UUID replicatorId, VmConfigInfo vmConfig) {
      Optional<ReplicationInfo> replication = getSourceReplication(vmConfig);
      if (!replication.isPresent()) {
         return false;
      }
      
      UUID expectedSourceReplicatorId = replication.get().settings.sourceLocation.replicatorId;
      // A config sent by a replicator other than the replication's source is logged at error level
      // and treated as unchanged.
      if (!replicatorId.equals(expectedSourceReplicatorId)) {
         log.error("The replicator {} is not the source replicator for replication {}", replicatorId, replication.get().id);
         return false;
      }
      
      Set<UUID> excludedDisks = this.replicationRepo.findExcludedDisks(replication.get().id);
      
      Set<UUID> replicatedDisks = new HashSet<>(vmConfig.configuredDisks);

      Set<UUID> hwConfigDisks = vmConfig.hwInfo
            .disks
            .stream()
            .filter(disk -> !excludedDisks.contains(disk.uuid))
            .map(disk -> disk.uuid)
            .collect(Collectors.toSet());
      
      // Catches excluded disks that have left the VM: hardware {A,B} with excluded {B,E} gives
      // included {A}, and 1+2 is not 2. A UUID duplicated in the hardware list also makes the
      // sizes differ.
      if (hwConfigDisks.size() + excludedDisks.size() != vmConfig.hwInfo.disks.size()) {
         return true;
      }
      
      // A different count of included and configured disks means a disk was added or removed, e.g.
      // included {A,B,D} against configured {A,B}.
      if (hwConfigDisks.size() != replicatedDisks.size()) {
         return true;
      }
      
      // Equal counts can still hide a swap: included {A,D} and configured {A,B} both have two
      // entries, but D is not configured, so the result is true.
      return hwConfigDisks
            .stream()
            .anyMatch(disk -> !replicatedDisks.contains(disk));
   }
   
   /**
    * Returns the replication named in the VM config only when the calling principal is its source
    * replicator. A missing replication and a foreign caller both log a warning and return empty,
    * which callers treat as nothing to do.
    */
   protected Optional<ReplicationInfo> getSourceReplication(VmConfigInfo vmConfig) {
      // find source replication
      Optional<ReplicationInfo> replication = this.replicationRepo.getReplication(vmConfig.vmRef.replicationId);
      if (!replication.isPresent()) {
         log.warn("Unable to reconfigure replication: {} for VM: {}. No replication found for this VM.",
                  vmConfig.vmRef.replicationId,
                  vmConfig.vmRef.vmId);
         return Optional.empty();
      }
      
      // check that the calling replicator is the source replicator
      if (!replication.get().settings.sourceLocation.replicatorId.toString().equals(this.securityHolder.getPrincipal())) {
         log.warn("Received vm config {} from replicator {}, but that replicator IS NOT the source replicator for a replication with id {}",
                  vmConfig,
                  this.securityHolder.getPrincipal(),
                  replication.get().id);
         return Optional.empty();  // no need to reconfigure
      }
      return replication;
   }
   
   /**
    * Keys the summary by external key, so replications sharing a key collapse into one entry per
    * bucket.
    */
   public ReplicationsStateSummary getReplicationStateSummaryByExternalKey(
         ReplicationsStateSummaryRequest request, Optional<Integer> rpoViolationThreshold) {
      return getReplicationStateSummary(request, rpoViolationThreshold, r -> r.settings.externalKey);
   }

   /**
    * Keys the summary by replication id, so each replication appears once.
    */
   public ReplicationsStateSummary getReplicationStateSummaryById(ReplicationsStateSummaryRequest request,
                                                                  Optional<Integer> rpoViolationThreshold) {
      return getReplicationStateSummary(request, rpoViolationThreshold, r -> r.id);
   }

   /**
    * Puts each replication into exactly one bucket, checked in this order: RED health, RPO
    * violation above the threshold, YELLOW health, FINISHED connection (failedBack when reversed),
    * otherwise healthy. So a RED replication that also violates its RPO counts only as an error.
    */
   public ReplicationsStateSummary getReplicationStateSummary(
         ReplicationsStateSummaryRequest request, Optional<Integer> rpoViolationThreshold, Function<ReplicationInfo, String> keyFunction) {
      List<ReplicationInfo> replications;
      // The owners filter is honoured only for admins. For anyone else, or when no owners are
      // given, results are scoped by the caller's principal and admin flag.
      if (request.owners == null || request.owners.isEmpty() || !securityHolder.isAnyAdmin()) {
         replications = this.replicationRepo.findBySourceSitesAndDestSites(securityHolder.getPrincipal(),
                                                                           securityHolder.isAnyAdmin(),
                                                                           request.sourceSites,
                                                                           request.destinationSites);
      } else {
         replications = this.replicationRepo.findBySourceSitesAndDestSitesAndOwners(request.sourceSites,
                                                                                    request.destinationSites,
                                                                                    request.owners);
      }

      // Without a threshold any positive currentRpoViolation counts, e.g. 1 > 0. A replication
      // with no destination state never lands in the RPO bucket.
      int rpoThreshold = rpoViolationThreshold.orElse(0);

      Set<String> finished = new HashSet<>();
      Set<String> failedBack = new HashSet<>();
      Set<String> healthy = new HashSet<>();
      Set<String> rpoViolations = new HashSet<>();
      Set<String> warnings = new HashSet<>();
      Set<String> errors = new HashSet<>();
      
      for (ReplicationInfo replication : replications) {
         String key = keyFunction.apply(replication);
         if (replication.overallHealth == OverallHealth.RED) {
            errors.add(key);
         } else if (replication.destinationState != null && replication.destinationState.currentRpoViolation > rpoThreshold) {
            rpoViolations.add(key);
         } else if (replication.overallHealth == OverallHealth.YELLOW) {
            warnings.add(key);
         } else if (replication.dataConnectionState == DataConnectionState.FINISHED) {
            // isReversed may be null; Boolean.TRUE.equals treats null as not reversed.
            if (Boolean.TRUE.equals(replication.settings.isReversed)) {
               failedBack.add(key);
            } else {
               finished.add(key);
            }
         } else {
            healthy.add(key);
         }
      }
      return new ReplicationsStateSummary(finished, failedBack, healthy, rpoViolations, warnings, errors);
   }

   @Override
   public ReplicationsNumericSummary getReplicationsStateNumericSummary(Set<String> sourceSites) {
      // Summarises replications from the given source sites to this site, passing the caller's
      // principal as the only owner. The last value is the sum of all six buckets, including
      // healthy, which is not reported on its own.
      ReplicationsStateSummary summary = getReplicationStateSummaryById(new ReplicationsStateSummaryRequest(
            sourceSites, Set.of(runtimeConfig.localSite()), Set.of(securityHolder.getPrincipal())), Optional.empty());
      return new ReplicationsNumericSummary(summary.rpoViolations.size(), summary.finished.size(),
            summary.failedBack.size(), summary.warnings.size(), summary.errors.size(),
            summary.healthy.size() + summary.failedBack.size() + summary.rpoViolations.size() + summary.finished.size()
                  + summary.warnings.size() + summary.errors.size());
   }

   @Override
   public QueryResult<TimePeriod> replicationRpoViolations(String replicationId, RpoViolationsQuery query) {
      // Checks visibility by owner or admin only, without the peer-site check of
      // getReplicationInfo, and discards the result before querying stored violation periods.
      this.replicationRepo.getReplication(replicationId, this.securityHolder.getPrincipal(), this.securityHolder.isAnyAdmin())
            .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
      return this.rpoViolationPeriodRepo.queryRpoViolations(replicationId, query);
   }

   /**
    * Starts every replication whose postponed start is due as of now. The system session stays
    * open for the whole loop, so each job is created under it. Any exception ends the rest of this
    * run and is logged, and the next scheduled run queries again.
    */
   public void startPostponedReplications() {
      // Start session with system user. This session is used by
      // startPostponedReplication
      try (SystemSession adminSession = new SystemSession()) {
         this.replicationRepo.findPostponedReplications(new Date())
         .forEach(this::startPostponedReplication);
      } catch (Exception e) {
         log.warn("Failed to start postponed replications", e);
      }
   }

   private void startPostponedReplication(ReplicationInfo replicationInfo) {
      // Logged at debug level only; the job does the actual start.
      log.debug("Postponed replication with ID {} is being started",
                replicationInfo.id);
      this.jobFactory.startPostponedReplicationJob(replicationInfo);
   }

   /**
    * Stops every dormant replication that has expired as of now, with the same session scope and
    * failure handling as startPostponedReplications.
    */
   public void deleteExpiredDormantReplications() {
      try (final SystemSession adminSession = new SystemSession()) {
         this.replicationRepo.findExpiredDormantReplications(new Date())
                 .forEach(replicationInfo -> this.jobFactory.stopDormantReplicationJob(replicationInfo));
      } catch (Exception exception) {
         log.warn("Failed to stop dormant replications", exception);
      }
   }

   /**
    * Turns the derived-state filters into an id filter. One set of matching ids is kept per active
    * filter; the sets are intersected, then intersected with any ids already in the query.
    * Example: RED gives {a,b}, recovery state gives {b,c}, and query ids [b,d] leave [b].
    */
   private ReplicationQuery applyInMemoryFilter(ReplicationQuery query) {
      Map<InMemoryFilterKey, Set<String>> matchingReplications = new HashMap<>();
      query.overallHealth.ifPresent((f) -> {
         matchingReplications.put(InMemoryFilterKey.OverallHealth, new HashSet<>());
      });
      query.dataConnectionState.ifPresent((f) -> {
         matchingReplications.put(InMemoryFilterKey.DataConnectionState, new HashSet<>());
      });
      query.recoveryState.ifPresent((f) -> {
         matchingReplications.put(InMemoryFilterKey.RecoveryState, new HashSet<>());
      });

      // With no derived-state filter the query is returned unchanged, which also keeps
      // iterator.next() below from running on an empty map.
      if (matchingReplications.isEmpty()) {
         return query;
      }

      // All states are loaded up front, so the cost grows with every replication known here, not
      // with the requested page size.
      Set<UUID> onlineReplicators = this.stateRepo.findOnlinePeers();
      Map<String, Optional<SourceStateRepo.SourceReplicationStateEx>>
            sourceStates = this.sourceStateRepo.all();
      Map<String, Optional<DestinationStateRepo.DestinationReplicationStateEx>>
            destinationStates = this.destinationStateRepo.all();
      Map<String, ReplicationOverallHealthDetails>
            replications = this.replicationRepo.replicationRpos();

      // Candidates are ids with source state, destination state or both; a replication with
      // neither is never matched.
      Set<String> existingReplicationIds = new HashSet<>(sourceStates.keySet());
      existingReplicationIds.addAll(destinationStates.keySet());

      existingReplicationIds.forEach(id -> {
         Optional<SourceStateRepo.SourceReplicationStateEx>
               srcStateEx = sourceStates.getOrDefault(id, Optional.empty());
         Optional<DestinationStateRepo.DestinationReplicationStateEx>
               dstStateEx = destinationStates.getOrDefault(id, Optional.empty());
         Optional<SourceStateInfo>
               srcState = sourceStates.getOrDefault(id, Optional.empty()).map(i -> new SourceStateInfo(i));
         Optional<DestinationStateInfo>
               dstState = destinationStates.getOrDefault(id, Optional.empty()).map(i -> new DestinationStateInfo(i));
         ReplicationOverallHealthDetails replicationDetails = replications.get(id);

         // Ids without RPO details are skipped and therefore never match any filter.
         if (replicationDetails == null) {
            return;
         }

         DataConnectionState dataConnectionState =
               this.stateResolver.captureDataConnectionState(onlineReplicators,
                                                             srcState.orElse(null),
                                                             srcStateEx.map(state -> state.replicatorId).orElse(null),
                                                             dstState.orElse(null),
                                                             dstStateEx.map(state -> state.replicatorId).orElse(null),
                                                             replicationDetails.rpo);

         // Overall health depends on the computed connection state, so connection state is derived
         // even when only a health filter is active.
         OverallHealth overallHealth =
               this.stateResolver.captureOverallHealth(dataConnectionState,
                                                       dstState.orElse(null),
                                                       replicationDetails.rpo,
                                                           replicationDetails.initialSyncAt);

         // Stays empty without destination state or recovery info, so the Optional comparison
         // below never matches a requested recovery state for such replications.
         Optional<RecoveryState> recoveryState = dstStateEx.map(x -> x.recoveryInfo).map(x -> x.recoveryState);

         if (query.dataConnectionState.isPresent() && query.dataConnectionState.equals(Optional.of(dataConnectionState))) {
            matchingReplications.get(InMemoryFilterKey.DataConnectionState).add(id);
         }
         if (query.overallHealth.isPresent() && query.overallHealth.equals(Optional.of(overallHealth))) {
            matchingReplications.get(InMemoryFilterKey.OverallHealth).add(id);
         }
         if (query.recoveryState.isPresent() && query.recoveryState.equals(recoveryState)) {
            matchingReplications.get(InMemoryFilterKey.RecoveryState).add(id);
         }
      });

      // The map has at least one entry here, so next() returns a set, and that first set is
      // narrowed in place by each of the others.
      Iterator<Set<String>> iterator = matchingReplications.values().iterator();
      Set<String> matchingReplicationIds = iterator.next();

      while (iterator.hasNext()) {
         matchingReplicationIds.retainAll(iterator.next());
      }

      query.ids.ifPresent(ids -> {
         matchingReplicationIds.retainAll(ids);
      });

      // An empty result yields an empty id list, which getPagedReplications answers without
      // querying the repository.
      return query.withIds(new ArrayList<>(matchingReplicationIds));
   }

   /**
    * Keys for the per-filter match sets; only the keys of filters present in the query are put
    * into the map.
    */
   private enum InMemoryFilterKey {
      OverallHealth,
      DataConnectionState,
      RecoveryState
   }

}
