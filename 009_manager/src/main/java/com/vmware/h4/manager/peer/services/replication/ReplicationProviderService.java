/*
 * Declares the replication operations that ReplicationServiceFactory hands out. One implementation
 * is injected into that factory as the local provider, and RemoteReplicationProviderService
 * fulfils each method with one peer client call. Reads return their values directly. Most
 * state-changing operations return an H4ApiTask typed by their result, or by Void. Pinning and
 * unpinning an instance are the exceptions and return instance details directly.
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
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface ReplicationProviderService {

   /**
    * Looks up one replication by id; queries over many replications go through
    * getPagedReplications.
    */
   ReplicationInfo getReplicationInfo(String replicationId);

   QueryResult<ReplicationInfo> getPagedReplications(ReplicationQuery query);

   ReplicationPlacement getReplicationPlacement(String replicationId);

   /**
    * Bulk form of getReplicationPlacement; taking a Set means duplicate ids collapse before any
    * implementation sees them.
    */
   BulkReplicationsPlacementResponse bulkGetReplicationPlacements(Set<String> replicationIds);

   RecoverySettings getRecoverySettings(String replicationId);

   /**
    * Returns a task rather than the settings themselves; the task's result carries the applied
    * RecoverySettings.
    */
   H4ApiTask<RecoverySettings> updateRecoverySettings(String replicationId,
                                                 RecoverySettings settings);

   /**
    * Validates recovery settings for many replications at once, with the outcome carried in the
    * task result.
    */
   H4ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(
         BulkRecoverySettingsRequest request);

   /**
    * Has no return value, so callers can detect a failed check only through an exception.
    */
   void validateSourceVmVHV(String replicationId, String resourcePoolId);

   VirtualHardware getVirtualHardware(String replicationId);

   List<ReplicatedDiskInfo> getReplicatedDisks(String replicationId);

   /**
    * Keyed by a vcId and vmId pair rather than by a replication id, and returns a map keyed by
    * UUID.
    */
   Map<UUID, String> getRecoveredContentIds(String vcId, String vmId);

   H4ApiTask<ReplicationInfo> startReplication(StartReplicationSettings settings);

   /**
    * Returns a Void task; the StopSettings control what the stop does beyond ending the
    * replication.
    */
   H4ApiTask<Void> stopReplication(String replicationId,
                                           StopSettings stopSettings);

   /**
    * Pause, resume and sync each take only the id and return a task carrying ReplicationInfo.
    */
   H4ApiTask<ReplicationInfo> pauseReplication(String replicationId);
   H4ApiTask<ReplicationInfo> resumeReplication(String replicationId);
   H4ApiTask<ReplicationInfo> syncReplication(String replicationId);

   /**
    * Migration, failover and failover test each return a RecoveryInfo task, and each takes its own
    * settings type.
    */
   H4ApiTask<RecoveryInfo> migrateReplication(String replicationId,
                                               MigrationSettings migrationSettings);

   H4ApiTask<RecoveryInfo> failoverReplication(String replicationId,
                                                FailoverSettings failoverSettings);

   H4ApiTask<RecoveryInfo> failoverTestReplication(String replicationId,
                                                    FailoverTestSettings failoverSettings);
   /**
    * Takes only the replication id and returns a Void task.
    */
   H4ApiTask<Void> cleanupFailoverTest(String replicationId);

   /**
    * Lists instances with a ReplicationInstanceQuery, while getReplicationInstance fetches one
    * instance by replication and instance id.
    */
   QueryResult<ReplicationInstanceDetails> getReplicationInstances(ReplicationInstanceQuery query);

   ReplicationInstanceDetails getReplicationInstance(String replicationId, String instanceId);

   /**
    * Prune returns a Void task, whereas pin and unpin return the instance details directly.
    */
   H4ApiTask<Void> pruneReplicationInstance(String replicationId,
                                           String instanceId);
   ReplicationInstanceDetails pinReplicationInstance(String replicationId,
                                                     String instanceId);

   ReplicationInstanceDetails unpinReplicationInstance(String replicationId,
                                                       String instanceId);

   H4ApiTask<ReplicationInfo> reconfigureReplication(String replicationId,
                                                    ReconfigureSettings settings);
   /**
    * Takes only the id and returns a task carrying ReplicationInfo.
    */
   H4ApiTask<ReplicationInfo> reverseReplication(String replicationId);

   /**
    * Summarises replication states as counts for the given set of source sites.
    */
   ReplicationsNumericSummary getReplicationsStateNumericSummary(Set<String> sourceSites);

   /**
    * Disk reconfiguration, replica moves and move cancellation each return a task whose result is
    * the resulting list of replicated disks.
    */
   H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisks(
            String replicationId, DiskSettings diskSettings);

   H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaFiles(
            String replicationId, ReplicationPlacement moveSettings);

   H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaFiles(String replicationId);

   /**
    * Returns one current sample, whereas the methods below return DataPoints series.
    */
   DataPoint replicationRealtimeTrafficSample(String replicationId);

   /**
    * Every time-series filter is an Optional, so callers pass Optional.empty() rather than null
    * for an absent outbound flag, interval, start or end.
    */
   DataPoints replicationTrafficSamples(String replicationId,
            Optional<Boolean> outbound,
            Optional<Interval> interval,
            Optional<Long> start, Optional<Long> end);


   /**
    * Disk usage series; the avg and max variants below take the same Optional filters.
    */
   DataPoints replicationDiskUsageSamples(String replicationId,
            Optional<Interval> interval,
            Optional<Long> start, Optional<Long> end);


   DataPoints replicationAvgDiskUsageSamples(String replicationId,
            Optional<Interval> interval,
            Optional<Long> start, Optional<Long> end);

   DataPoints replicationMaxDiskUsageSamples(String replicationId,
         Optional<Interval> interval,
         Optional<Long> start, Optional<Long> end);

   /**
    * Returns a QueryResult page of TimePeriod entries, selected by the RpoViolationsQuery for one
    * replication.
    */
   QueryResult<TimePeriod> replicationRpoViolations(String replicationId,
         RpoViolationsQuery query);

}
