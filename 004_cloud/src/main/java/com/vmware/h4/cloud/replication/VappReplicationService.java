/*
 * Defines the vApp replication operations: queries, summary, lifecycle actions such as start,
 * stop, failover, migration, tests, pause, resume, sync and reverse, and reconfiguration of SLA
 * profile, storage, network, disks, guest customization and templates.
 * VappReplicationServiceFactory picks between a local implementation and
 * RemoteVappReplicationProvider for a site, so each operation has to work through both.
 * Long-running actions return a C4ApiTask, while reads and some replacements return their result
 * directly.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface VappReplicationService {

    QueryResult<VappReplicationInfo> replications(VappReplicationQuery query);
    /**
     * Takes both a source and a destination org filter; either may be empty.
     */
    ReplicationsSummary replicationsSummary(Optional<String> sourceOrg,
                                            Optional<String> destinationOrg);
    VappReplicationInfo replication(String id);
    /**
     * The optional org goes along with the replication settings when a replication starts.
     */
    C4ApiTask<VappReplicationInfo> start(CloudReplicationSettings cloudReplicationSettings, Optional<String> org);
    C4ApiTask<Void> stop(String id);
    C4ApiTask<VappReplicationInfo> failover(String id, VappReplicationFailoverSettings failoverSettings);
    C4ApiTask<VappReplicationInfo> migrate(String id, VappReplicationPlannedMigrationSettings migrationSettings);
    C4ApiTask<VappReplicationInfo> failoverTest(String id, VappReplicationFailoverTestSettings vappReplicationFailoverTestSettings);
    C4ApiTask<VappReplicationInfo> cleanupFailoverTest(String id);
    C4ApiTask<VappReplicationInfo> pause(String id);
    C4ApiTask<VappReplicationInfo> resume(String id);
    C4ApiTask<VappReplicationInfo> sync(String id);
    /**
     * The task description is optional.
     */
    C4ApiTask<VappReplicationInfo> reverse(String id, Optional<String> taskDescription);

    C4ApiTask<VappReplicationInfo> vappReconfigure(String id, C4ReplicationReconfigureSettings replicationReconfigureSettings);

    /**
     * One request can reconfigure several vApp replications, so the task returns a list of infos.
     */
    C4ApiTask<List<VappReplicationInfo>> reconfigureSlaProfile (C4ReplicationSlaProfileReconfigureSettings settings);

    /**
     * Changes ownership and returns the updated info directly instead of a task.
     */
    VappReplicationInfo vappChown(String id, ChownSettings chownSettings);

    C4ApiTask<VappReplicationInfo> applyVappStorageProfile(String id, VappStorageProfileSettings vappStorageProfileSettings);

    VAppReplicationNetworkSettings getNetworkSettings(String vappReplicationId);
    C4ApiTask<VAppReplicationNetworkSettings> replaceNetworkSettings(String vappReplicationId, VAppReplicationNetworkSettings settings);

    /**
     * Disk selection is passed as a map from a string key to a list of integers.
     */
    C4ApiTask<VappReplicationInfo> reconfigureDisks(String id, Map<String, List<Integer>> disks);

    VappReplicationGuestCustomizationSettings getEffectiveGuestCustomization(String vappReplicationId);
    VappReplicationGuestCustomizationSettings replaceGuestCustomizationSettings(String vappReplicationId,
                                                                               VappReplicationGuestCustomizationSettings settings);

    C4ApiTask<VappReplicationInfo> configureRtVapp(String id);

    TemplateSettings getTemplateSettings(String vappReplicationId);

    TemplateSettings replaceTemplateSettings(String vappReplicationId, TemplateSettings settings);
}
