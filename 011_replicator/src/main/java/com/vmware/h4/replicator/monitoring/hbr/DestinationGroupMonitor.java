/*
 * Periodically asks hbrsrv for the status of every destination replication that is not yet
 * recovered and turns each returned group into a DestinationReplicationState. It groups those
 * states by owning manager, appends states for recovered replications, and pushes each manager's
 * list through the inherited sendStatesToManager. Building the states runs under this object's
 * lock, which also guards the stateId counter stamped on every state. Sending happens only after
 * the lock is released. pollDestinationState does the same conversion on demand for a single
 * replication.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState.State;
import com.vmware.h4.replicator.monitoring.AbstractReplicationMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DestinationGroupMonitor extends AbstractReplicationMonitor<DestinationReplicationState> {
   private static final Logger log = LoggerFactory.getLogger(DestinationGroupMonitor.class);

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;
   @Autowired
   protected ApiErrorProvider apiErrorProvider;
   @Autowired
   protected DatastoreHelper datastoreHelper;
   @Autowired
   protected RuntimeConfigBase runtimeConfig;
   @Autowired
   @Qualifier("hbrPollScheduler")
   protected ScheduledExecutorService hbrPollScheduler;
   @Autowired
   protected HbrGroupCollector         hbrGroupCollector;

   @Value("${dest.replication.monitor.poll.interval:5000}")
   protected long pollInterval;
   /**
    * Counter stamped on each produced state through ++stateId, so the first state carries 1. It is
    * only advanced from code holding this object's monitor: the synchronized methods and the block
    * in pollGroups.
    */
   protected Long stateId = 0L;

   synchronized
   public DestinationReplicationState pollDestinationState(DestinationReplicationInfo replication) {
      Map<String, ReplicationGroupInfo> replicationInfoById =
            hbrGroupCollector.pollGroups(Collections.singleton(replication));
      resetCachedStates(Collections.singleton(replication.replicationId));
      return toState(replicationInfoById.values().iterator().next(), replication);
   }

   protected void pollGroups() {
      try {
         Map<UUID, List<DestinationReplicationState>> statesPerManager;
         // The lock keeps stateId increments from interleaving with pollDestinationState and
         // getRecoveredState. Sending to managers is done after the lock is released, so those
         // calls do not hold it.
         synchronized (this) {
            Collection<DestinationReplicationInfo> replications =
                  destinationReplicationRepo.findNonRecovered();
            Map<String, ReplicationGroupInfo> replicationInfoById = hbrGroupCollector.pollGroups(replications);
            statesPerManager = collectStatesByManager(replications, replicationInfoById);
            addRecoveredReplications(statesPerManager);
         }
         sendStatesToManager(statesPerManager, (mgrConn, states)
               -> mgrConn.replicatorDestinationState(states));
      } catch (Exception e) {
         log.warn("Unable to send events to managers (will retry later)", e);
      }
   }

   protected Map<UUID, List<DestinationReplicationState>> collectStatesByManager(
         Collection<DestinationReplicationInfo> replications,
         Map<String, ReplicationGroupInfo> replicationInfoById) {
      // The filtering collector sits inside groupingBy. A replication hbrsrv returned nothing for
      // is dropped, but its manager still gets a key. Example: manager M with replications A
      // (polled) and B (absent) yields M -> [state(A)], and a manager with only absent ones yields
      // an empty list.
      return replications.stream().collect(Collectors.groupingBy(r -> r.managerId,
            Collectors.filtering(r -> replicationInfoById.get(r.replicationId) != null,
                  Collectors.mapping(r -> toState(replicationInfoById.get(r.replicationId), r), Collectors.toList()))));
   }

   /**
    * Appends one state per recovered replication to its manager's list. It creates the list when
    * that manager had no polled replications, and it mutates the map it is given.
    */
   protected void addRecoveredReplications(
         Map<UUID, List<DestinationReplicationState>> statesPerManager
   ) {
      Collection<DestinationReplicationInfo> recoveredReplication =
            destinationReplicationRepo.findRecovered();
      recoveredReplication.forEach(r -> {
         List<DestinationReplicationState> states = statesPerManager.get(r.managerId);
         if (states == null) {
            states = new ArrayList<>();
            statesPerManager.put(r.managerId, states);
         }
         states.add(getRecoveredState(r));
      });
   }

   synchronized
   public DestinationReplicationState getRecoveredState(DestinationReplicationInfo info) {
         List<ReplicatedDiskInfo> disks = getReplicatedDiskInfos(null, info.replicationId);
         return new DestinationReplicationState(info.replicationId, -1 /* rpo */,
               null /* currentSourceInstance */,
               null /* state */, info.recoveryInfo, null /* hbrError */,
               ++stateId, runtimeConfig.getRuntimeId(), disks, -1L, info.isMovingReplica);
   }

   protected DestinationReplicationState toState(
         ReplicationGroupInfo info,
         DestinationReplicationInfo replication
   ) {
      HbrInstanceInfo latestInstance = info.latestInstance;
      State state = null;
      // valueOf throws IllegalArgumentException for a state string with no matching State
      // constant.
      if (info.state != null) {
         state = State.valueOf(info.state);
      }
      ApiError apiError = null;
      // Group errors reported by hbrsrv are turned into API errors before they go into the state.
      if (info.lastGroupError != null) {
         apiError = apiErrorProvider.convertException(info.lastGroupError);
      }
         return new DestinationReplicationState(replication.replicationId,
               info.currentRpoViolation, latestInstance != null
                     ? latestInstance.toReplicationInstance()
                     : null, state,
               replication.recoveryInfo, apiError, ++stateId,
               runtimeConfig.getRuntimeId(),
               getReplicatedDiskInfos(info.vm, replication.replicationId),
               info.vm.spaceRequirement, replication.isMovingReplica);
   }

   /**
    * Produces one entry per disk stored in the repo for this replication. Each disk is matched to
    * the hbr disk with the same hbrDiskId in the VM info. With no VM info or no match, its space
    * requirement is -1.
    */
   protected List<ReplicatedDiskInfo> getReplicatedDiskInfos(HbrVmInfo vmInfo, String replicationId) {
      return destinationReplicationRepo.getAllDisks(replicationId).stream().map(disk -> {
         HbrDiskInfo diskInfo = vmInfo != null ? vmInfo.disksById.get(disk.hbrDiskId) : null;
         ReplicatedDiskInfo replicatedDiskInfo =
               disk.toReplicatedDiskInfo(datastoreHelper.getFileNameFromPath(disk.datastorePath),
                     diskInfo != null ? diskInfo.spaceRequirement : -1L);
         return replicatedDiskInfo;
      }).collect(Collectors.toList());
   }

   @Override
   protected boolean isStateEligible(DestinationReplicationState state) {
      // States in prune are eligible in addition to whatever the base class accepts.
      return super.isStateEligible(state) || state.state == State.prune;
   }

   @EventListener(ContextRefreshedEvent.class)
   public void initialize() {
      // Polls as soon as the context is refreshed, with zero initial delay. After that, each run
      // starts pollInterval milliseconds after the previous one ends, 5000 by default.
      hbrPollScheduler.scheduleWithFixedDelay(() -> pollGroups(),
            0, pollInterval, TimeUnit.MILLISECONDS);
   }
}
