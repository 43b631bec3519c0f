/*
 * Declares the operations callers run on single-VM replications: queries and summaries, lifecycle
 * actions (start, failover, test failover and its cleanup, planned migration, reverse, pause,
 * resume, sync, stop), reconfiguration, instance handling, network and guest customization
 * settings, and traffic, disk usage and RPO-violation metrics. Long-running actions return a
 * C4ApiTask typed with their eventual result, while reads and a few updates return values
 * directly. Most methods address a replication by string id, and getNumberOfOngoingReplications
 * takes UUIDs instead. VmReplicationServiceFactory hands out either a local implementation or a
 * RemoteVmReplicationProvider bound to a peer site.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.C4ReplicationInstanceDetails;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface VmReplicationService {

   /**
    * Returns one page of replication info objects selected by the query, wrapped in a QueryResult.
    */
   QueryResult<SingleVmReplicationInfo> replications(VmReplicationQuery query);

   SingleVmReplicationInfo replication(String replicationId);

   /**
    * Each filter is an Optional, so a caller may supply any combination of source org, source
    * region, and source and target site types.
    */
   ReplicationsSummary replicationsSummary(Optional<String> sourceOrgId,
                                           Optional<String> sourceRegionId,
                                           Optional<SiteType> sourceType,
                                           Optional<SiteType> targetType);

   /**
    * Unlike the other lifecycle actions, this one takes no replication id, because the replication
    * is described by the settings.
    */
   C4ApiTask<SingleVmReplicationInfo> start(CloudReplicationSettings settings, boolean override, Optional<String> insId);

   C4ApiTask<SingleVmReplicationInfo> failover(String replicationId, VmReplicationFailoverSettings settings);

   C4ApiTask<SingleVmReplicationInfo> migrate(String replicationId, VmReplicationPlannedMigrationSettings settings);

   C4ApiTask<SingleVmReplicationInfo> failoverTest(String replicationId, VmReplicationFailoverTestSettings settings);

   /**
    * Addressed by the id of the VM recovered during the test, not by the replication id.
    */
   C4ApiTask<SingleVmReplicationInfo> cleanupFailoverTest(String recoveredVmId);

   /**
    * The task carries no result value, unlike the other lifecycle actions that return replication
    * info.
    */
   C4ApiTask<Void> stop(String replicationId);

   C4ApiTask<SingleVmReplicationInfo> pause(String replicationId);

   C4ApiTask<SingleVmReplicationInfo> resume(String replicationId);

   C4ApiTask<SingleVmReplicationInfo> sync(String replicationId);

   List<ReplicationInstance> instances(String replicationId);

   /**
    * Looked up by instance id, while the bulk variant below takes replication ids and returns a
    * map keyed by string id.
    */
   VirtualHardware virtualHardware(String instanceId);

   Map<String, VirtualHardware> bulkVirtualHardware(Set<String> replicationIds);

   C4ApiTask<SingleVmReplicationInfo> reverse(String replicationId);

   C4ApiTask<SingleVmReplicationInfo> vmReconfigure(String replicationId, C4ReplicationReconfigureSettings settings);

   /**
    * Takes no replication id; the settings pick the replications, so the task yields a list of
    * results.
    */
   C4ApiTask<List<SingleVmReplicationInfo>> reconfigureSlaProfile(C4ReplicationSlaProfileReconfigureSettings settings);

   /**
    * Returns the updated info directly rather than through a task.
    */
   SingleVmReplicationInfo vmChown(String replicationId, ChownSettings settings);

   C4ApiTask<SingleVmReplicationInfo> applyVmStorageProfile(String replicationId, StorageProfileSettings settings);

   /**
    * Addresses replications through organization, VDC and storage profile strings and reports one
    * result per affected replication.
    */
   C4ApiTask<List<BulkApplyStorageProfileResult>> bulkApplyVmStorageProfile(String organization, String vdc, String storageProfile);

   VmReplicationNetworkSettings getNetworkSettings(String replicationId);

   C4ApiTask<VmReplicationNetworkSettings> replaceNetworkSettings(String replicationId, VmReplicationNetworkSettings networkSettings);

   ReplicationSource getSource(String replicationId);

   /**
    * Interval, from and to are each optional, so callers can leave out the sample granularity or
    * either time bound.
    */
   DataPoints replicationTrafficSamples(String replicationId, Optional<Interval> interval, Optional<Long> from, Optional<Long> to);

   /**
    * Returns a single data point rather than a series.
    */
   DataPoint realtimeSample(String replicationId);

   DataPoints replicationDiskUsageSamples(String replicationId, Optional<Interval> interval, Optional<Long> from, Optional<Long> to);

   C4ApiTask<SingleVmReplicationInfo> reconfigureDisks(String replicationId, List<Integer> diskKeys);

   C4ReplicationInstanceDetails instanceDetails(String replicationId, String instanceId);

   /**
    * Pinning and unpinning return the updated instance details directly, while pruning returns a
    * task.
    */
   C4ReplicationInstanceDetails pinInstance(String replicationId, String instanceId);

   C4ReplicationInstanceDetails unpinInstance(String replicationId, String instanceId);

   C4ApiTask<Void> pruneInstance(String replicationId, String instanceId);

   C4ApiTask<SingleVmReplicationInfo> configureRtVm(String replicationId);

   /**
    * This will return the Ongoing replications count for each replication id in the set
    */
   Map<UUID, Integer> getNumberOfOngoingReplications(Set<UUID> replicationIds);

   /**
    * Returns the RPO violations of one replication as a page of time periods, filtered by the
    * query.
    */
   QueryResult<TimePeriod> replicationRpoViolations(String replicationId, RpoViolationsQuery query);

   /**
    * The id parameter is named vmReplicationId here, but it addresses the same replications as the
    * other methods.
    */
   VmReplicationGuestCustomizationSettings getEffectiveGuestCustomization(String vmReplicationId);

   VmReplicationGuestCustomizationSettings replaceGuestCustomization(String vmReplicationId,
        VmReplicationGuestCustomizationSettings customizationSettings);
}
