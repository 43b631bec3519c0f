/*
 * Implements ReplicationProviderService by forwarding every operation to the manager at one peer
 * site. The connector and site are fixed at construction. Each method acquires a ManagerPeerClient
 * for that site in try-with-resources, makes exactly one client call, and closes the client before
 * returning or rethrowing, so no client outlives a call and an instance keeps no other state. A
 * few methods reshape their arguments on the way: they unpack settings objects into fields, add
 * the site as an argument, or build Optional wrappers. Results from the client are returned as is.
 */
package com.vmware.h4.manager.peer.services.replication;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsPlacementResponse;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationsNumericSummary;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class RemoteReplicationProviderService
         implements ReplicationProviderService {

   /**
    * Source of ManagerPeerClient instances; every method asks it for a client keyed by the site
    * below.
    */
   private final ManagerPeerConnector peerConnector;
   /**
    * Peer site identifier passed to acquire on every call; getRecoveredContentIds also sends it as
    * a request argument.
    */
   private final String site;

   /**
    * Only stores its arguments; nothing is validated or connected here.
    */
   public RemoteReplicationProviderService(
            final ManagerPeerConnector peerConnector,
            final String site) {

      this.peerConnector = peerConnector;
      this.site = site;
   }

   @Override
   public ReplicationInfo getReplicationInfo(final String replicationId) {
      // The try-with-resources block closes the client whether the peer call returns or throws;
      // every method below repeats this pattern.
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getReplication(replicationId);
      }
   }

   /**
    * Paging and filters in the query are not applied here; the query goes to the peer unchanged
    * and its QueryResult comes back as is.
    */
   @Override
   public QueryResult<ReplicationInfo> getPagedReplications(final ReplicationQuery query) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.replications(query);
      }
   }

   @Override
   public ReplicationPlacement getReplicationPlacement(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getReplicationPlacement(replicationId);
      }
   }

   /**
    * One acquired client serves the whole set, so all ids go out in a single client call rather
    * than one call per id.
    */
   @Override
   public BulkReplicationsPlacementResponse bulkGetReplicationPlacements(final Set<String> replicationIds) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.bulkGetReplicationPlacmenets(replicationIds);
      }
   }

   @Override
   public RecoverySettings getRecoverySettings(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getRecoverySettings(replicationId);
      }
   }

   /**
    * The returned task comes straight from the peer, so its RecoverySettings result is whatever
    * the remote site reports.
    */
   @Override
   public H4ApiTask<RecoverySettings> updateRecoverySettings(
            final String replicationId,
            final RecoverySettings settings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.updateRecoverySettings(replicationId, settings);
      }
   }

   /**
    * Returns nothing, so the caller learns of a failed check only through an exception thrown by
    * the client call.
    */
   @Override
   public void validateSourceVmVHV(final String replicationId,
                                   final String resourcePoolId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         peer.validateSourceVmVHV(replicationId, resourcePoolId);
      }
   }

   @Override
   public VirtualHardware getVirtualHardware(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getVirtualHardware(replicationId);
      }
   }

   @Override
   public List<ReplicatedDiskInfo> getReplicatedDisks(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.listReplicatedDisks(replicationId);
      }
   }

   /**
    * Unlike the other methods, the target site is sent as the first argument of the client call as
    * well as being used to pick the client.
    */
   @Override
   public Map<UUID, String> getRecoveredContentIds(final String vcId,
                                                   final String vmId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getRecoveredContentIds(site, vcId, vmId);
      }
   }

   /**
    * The settings object is forwarded whole; nothing in it is checked locally before the peer sees
    * it.
    */
   @Override
   public H4ApiTask<ReplicationInfo> startReplication(final StartReplicationSettings settings) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.startReplication(settings);
      }
   }

   /**
    * Only the diskCleanup flag of StopSettings reaches the peer, and no other field of it is sent.
    * A null stopSettings throws NullPointerException after the client is acquired, and
    * try-with-resources still closes the client.
    */
   @Override
   public H4ApiTask<Void> stopReplication(final String replicationId,
                                 final StopSettings stopSettings) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.stopReplication(replicationId, stopSettings.diskCleanup);
      }
   }

   /**
    * Pause, resume and sync each send only the replication id and return the peer's task
    * unchanged.
    */
   @Override
   public H4ApiTask<ReplicationInfo> pauseReplication(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.pauseReplication(replicationId);
      }
   }

   @Override
   public H4ApiTask<ReplicationInfo> resumeReplication(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.resumeReplication(replicationId);
      }
   }

   @Override
   public H4ApiTask<ReplicationInfo> syncReplication(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.syncReplication(replicationId);
      }
   }

   /**
    * Unpacks powerOn, failoverPlacement, snapshotOptions and customVirtualHardware in that order
    * to match plannedMigration's positional parameters; migrationSettings must be non-null.
    */
   @Override
   public H4ApiTask<RecoveryInfo> migrateReplication(
            final String replicationId,
            final MigrationSettings migrationSettings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.plannedMigration(
                  replicationId, migrationSettings.powerOn,
                  migrationSettings.failoverPlacement,
                  migrationSettings.snapshotOptions,
                  migrationSettings.customVirtualHardware);
      }
   }

   /**
    * Same unpacking as migration but into disasterRecovery, with instanceId inserted between the
    * placement and the snapshot options; reordering these arguments would silently pass values
    * into the wrong parameters.
    */
   @Override
   public H4ApiTask<RecoveryInfo> failoverReplication(
            final String replicationId,
            final FailoverSettings failoverSettings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.disasterRecovery(replicationId,
            failoverSettings.powerOn, failoverSettings.failoverPlacement,
               failoverSettings.instanceId,
               failoverSettings.snapshotOptions,
               failoverSettings.customVirtualHardware);
      }
   }

   /**
    * Compared with failoverReplication, the sync flag is inserted right after powerOn; the
    * argument order must keep matching failoverTest's parameter list.
    */
   @Override
   public H4ApiTask<RecoveryInfo> failoverTestReplication(
            final String replicationId,
            final FailoverTestSettings failoverSettings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.failoverTest(replicationId,
               failoverSettings.powerOn, failoverSettings.sync,
               failoverSettings.failoverPlacement,
               failoverSettings.instanceId,
               failoverSettings.snapshotOptions,
               failoverSettings.customVirtualHardware);
      }
   }

   /**
    * Needs only the replication id; any test-recovery state to undo is located by the peer.
    */
   @Override
   public H4ApiTask<Void> cleanupFailoverTest(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.cleanupFailoverTest(replicationId);
      }
   }

   /**
    * The instance query is forwarded as is, so filtering and paging of instances are not applied
    * here.
    */
   @Override
   public QueryResult<ReplicationInstanceDetails> getReplicationInstances(
            final ReplicationInstanceQuery query) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.listInstances(query);
      }
   }

   @Override
   public ReplicationInstanceDetails getReplicationInstance(
            final String replicationId,
            final String instanceId) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getInstance(replicationId, instanceId);
      }
   }

   /**
    * Prune returns a task, while pin and unpin below return the updated instance details directly
    * from the client call.
    */
   @Override
   public H4ApiTask<Void> pruneReplicationInstance(
            final String replicationId,
            final String instanceId) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.pruneInstance(replicationId, instanceId);
      }
   }

   @Override
   public ReplicationInstanceDetails pinReplicationInstance(
            final String replicationId,
            final String instanceId) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.pinInstance(replicationId, instanceId);
      }
   }

   @Override
   public ReplicationInstanceDetails unpinReplicationInstance(
            final String replicationId,
            final String instanceId) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.unpinInstance(replicationId, instanceId);
      }
   }

   @Override
   public H4ApiTask<ReplicationInfo> reconfigureReplication(
            final String replicationId,
            final ReconfigureSettings settings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.reconfigureReplication(replicationId, settings);
      }
   }

   /**
    * Maps to the client's reverse operation and returns its task.
    */
   @Override
   public H4ApiTask<ReplicationInfo> reverseReplication(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.reverse(replicationId);
      }
   }

   /**
    * sourceSites is wrapped with Optional.of, so a null set throws NullPointerException before the
    * peer is contacted. The client's second filter is always sent as Optional.empty().
    */
   @Override
   public ReplicationsNumericSummary getReplicationsStateNumericSummary(final Set<String> sourceSites) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getReplicationsNumericSummary(Optional.of(sourceSites), Optional.empty());
      }
   }

   /**
    * The disk settings are forwarded whole; the task's result is the disk list the peer reports.
    */
   @Override
   public H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisks(
            final String replicationId,
            final DiskSettings diskSettings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.reconfigureDisks(replicationId, diskSettings);
      }
   }

   /**
    * The target placement is passed as the move settings; cancelMoveReplicaFiles below needs only
    * the replication id.
    */
   @Override
   public H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaFiles(
            final String replicationId,
            final ReplicationPlacement moveSettings) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.moveReplicaFiles(replicationId, moveSettings);
      }
   }

   @Override
   public H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaFiles(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.cancelMoveReplicaFiles(replicationId);
      }
   }

   /**
    * Returns a single DataPoint, whereas the sample methods below return DataPoints series.
    */
   @Override
   public DataPoint replicationRealtimeTrafficSample(final String replicationId) {
      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getRealtimeSample(replicationId);
      }
   }

   /**
    * Each Optional is forwarded unchanged, so an empty outbound flag, interval, start or end stays
    * empty; no default is chosen on this side.
    */
   @Override
   public DataPoints replicationTrafficSamples(
            final String replicationId,
            final Optional<Boolean> outbound,
            final Optional<Interval> interval,
            final Optional<Long> start,
            final Optional<Long> end) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getReplicationSamples(
            replicationId, outbound, interval, start, end);
      }
   }


   /**
    * Same Optional pass-through as the traffic samples, without the outbound flag.
    */
   @Override
   public DataPoints replicationDiskUsageSamples(
            final String replicationId,
            final Optional<Interval> interval,
            final Optional<Long> start,
            final Optional<Long> end) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getDiskUsage(
            replicationId, interval, start, end);
      }
   }

   /**
    * Average variant of the disk usage series, with the same argument handling.
    */
   @Override
   public DataPoints replicationAvgDiskUsageSamples(
            final String replicationId,
            final Optional<Interval> interval,
            final Optional<Long> start,
            final Optional<Long> end) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getAvgDiskUsage(replicationId,
            interval, start, end);
      }
   }

   /**
    * Maximum variant of the disk usage series; the Optional filters are passed through in the same
    * way.
    */
   @Override
   public DataPoints replicationMaxDiskUsageSamples(
         final String replicationId,
         final Optional<Interval> interval,
         final Optional<Long> start,
         final Optional<Long> end) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.getMaxDiskUsage(replicationId,
            interval, start, end);
      }
   }

   /**
    * The RPO violation query is forwarded with the replication id, and the peer's page of
    * TimePeriod entries is returned.
    */
   @Override
   public QueryResult<TimePeriod> replicationRpoViolations(
         final String replicationId,
         final RpoViolationsQuery query) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.replicationRpoViolations(replicationId, query);
      }
   }

   /**
    * Only the request's replicationToRecoverySettings map is sent, together with Optional.empty()
    * for the client's second parameter; request must be non-null.
    */
   @Override
   public H4ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(
         final BulkRecoverySettingsRequest request) {

      try (ManagerPeerClient peer = peerConnector.acquire(site)) {
         return peer.bulkValidateRecoverySettings(
               request.replicationToRecoverySettings, Optional.empty());
      }
   }

}
