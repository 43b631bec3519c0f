/*
 * Builds the table of task result types for this code base, as a map from String keys to Jackson
 * JavaType values. It starts from TaskResultHelper's own default mappings and registers each
 * listed result class into that same map through TaskResultHelper.addType. It then returns a
 * read-only view of the map. defaultInstance hands a freshly built table to a new
 * TaskResultHelper, and each call to defaultMappings runs the whole registration sequence again.
 */
package com.vmware.h4.common.task;

import com.fasterxml.jackson.databind.JavaType;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.TunnelHealthInfo;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.DetachSourceResponse;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.StartMoveReplicaDestinationResponse;
import com.vmware.h4.replicator.api.VcConnectivityInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceResponse;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SyncRequestResult;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.va.upgrade.AvailableUpgrades;

import java.util.Collections;
import java.util.Map;

public class H4TaskResultHelper {

   /**
    * Takes no input and reads no fields. The resulting table therefore depends only on
    * TaskResultHelper's defaults plus the classes named below, and a result class missing from
    * this list is absent unless those defaults already cover it.
    */
   public static Map<String, JavaType> defaultMappings() {
      // The base defaults are loaded first, so the registrations below extend that table. Whether
      // a later addType with a matching key replaces a default entry is decided inside
      // TaskResultHelper.
      Map<String, JavaType> types = TaskResultHelper.defaultMappings();

      // Each addType call receives both the class and this same local map, so every registration
      // lands in the one table that is returned at the end.
      TaskResultHelper.addType(SupportBundleInfo.class, types);
      TaskResultHelper.addType(AvailableUpgrades.class, types);
      TaskResultHelper.addType(BackupInfo.class, types);
      TaskResultHelper.addType(ScheduledBackupInfo.class, types);

      TaskResultHelper.addType(ReplicationInstanceDetails.class, types);

      // Results whose types come from the manager API packages, such as export, replicated disk
      // and replicator information.
      TaskResultHelper.addType(ExportInstanceResult.class, types);
      TaskResultHelper.addType(ReplicatedDiskInfo.class, types);
      TaskResultHelper.addType(ReplicatorInfo.class, types);

      // Manager-level and common model results: replication, recovery, health, peer and recovery
      // plan information.
      TaskResultHelper.addType(ReplicationInfo.class, types);
      TaskResultHelper.addType(RecoveryInfo.class, types);
      TaskResultHelper.addType(ManagerHealthInfo.class, types);
      TaskResultHelper.addType(ManagerPeerInfo.class, types);
      TaskResultHelper.addType(ManagerPeerInfo.class, types);
      TaskResultHelper.addType(RecoveryPlanInfo.class, types);

      TaskResultHelper.addType(CloudDetails.class, types);

      // Result types from the replicator's replication source and destination packages, covering
      // state, detach, setup, move and sync responses.
      TaskResultHelper.addType(DestinationReplicationState.class, types);
      TaskResultHelper.addType(DetachedReplication.class, types);
      TaskResultHelper.addType(DetachSourceResponse.class, types);
      TaskResultHelper.addType(ExportInstanceResult.class, types);
      TaskResultHelper.addType(PlacementInfo.class, types);
      TaskResultHelper.addType(ReplicationInstanceDetails.class, types);
      TaskResultHelper.addType(SetupDestinationResponse.class, types);
      TaskResultHelper.addType(SourceReplicationState.class, types);
      TaskResultHelper.addType(StartMoveReplicaDestinationResponse.class, types);
      TaskResultHelper.addType(SyncRequestResult.class, types);

      TaskResultHelper.addType(ReplicatorHealthInfo.class, types);

      // vCenter connectivity and the edge network and uplink types from the replicator autoedge
      // package.
      TaskResultHelper.addType(VcConnectivityInfo.class, types);
      TaskResultHelper.addType(EdgeNetworkConfig.class, types);
      TaskResultHelper.addType(EdgeUplinkPort.class, types);

      // L2 VPN client sessions, plus recovery settings and their bulk validation response.
      TaskResultHelper.addType(ClientSession.class, types);
      TaskResultHelper.addType(RecoverySettings.class, types);
      TaskResultHelper.addType(BulkRecoverySettingsValidationResponse.class, types);

      /** Validation results **/
      TaskResultHelper.addType(ValidationResult.class, types);
      TaskResultHelper.addType(RecoveryPlanValidationResult.class, types);

      // Tunnel health and route information from the common API package.
      TaskResultHelper.addType(TunnelHealthInfo.class, types);
      TaskResultHelper.addType(TunnelRoutesInfo.class, types);

      /** h4dm **/
      TaskResultHelper.addType(DmReplicationInfo.class, types);
      // The remaining data-mover replication types, including VM inventory info and the
      // prepare-sync responses for both the source and destination sides.
      TaskResultHelper.addType(VmInfo.class, types);
      TaskResultHelper.addType(SourceDmReplicationInfo.class, types);
      TaskResultHelper.addType(DestinationDmReplicationInfo.class, types);
      TaskResultHelper.addType(PrepareSyncSourceResponse.class, types);
      TaskResultHelper.addType(PrepareSyncDestinationResponse.class, types);
      TaskResultHelper.addType(H4dmInfo.class, types);

      // Collections.unmodifiableMap makes put, remove and clear on the returned map throw
      // UnsupportedOperationException. A caller that needs extra types must copy the map, or the
      // types must be registered before this line.
      return Collections.unmodifiableMap(types);
   }

   /**
    * Creates a new TaskResultHelper on every call, each backed by its own table from
    * defaultMappings. Two calls therefore yield distinct instances rather than a cached one.
    */
   public static TaskResultHelper defaultInstance() {
      return new TaskResultHelper(defaultMappings());
   }

}
