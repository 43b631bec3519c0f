/*
 * Forwards VM replication operations to one fixed peer site. Each method acquires a PeerClient for
 * that site from the PeerConnector, makes one call, and closes the client through
 * try-with-resources, even on exceptions. Reads such as listings, details, instances, hardware,
 * source and statistics samples mostly use PeerClient's own methods. State-changing actions that
 * reach the peer go through the client's peer field. Some methods validate input before
 * connecting, and the RPO-violation query checks the peer's API version after connecting; no state
 * is shared between calls beyond the connector and site name set at construction.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.ApiVersion;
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
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.peer.client.PeerCloudReplicationSettings;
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

/**
 * Implements VmReplicationService by delegation; peer results and tasks are returned as received,
 * with no local caching.
 */
public class RemoteVmReplicationProvider implements VmReplicationService {

    /**
     * Supplies a PeerClient for each call; every acquired client is closed at the end of its
     * method's try block.
     */
    protected final PeerConnector peerConnector;
    /**
     * Peer site that all calls target; start compares it case-insensitively with the requested
     * destination site.
     */
    protected final String site;

    public RemoteVmReplicationProvider(PeerConnector peerConnector, String site) {
        this.peerConnector = peerConnector;
        this.site = site;
    }

    @Override
    public QueryResult<SingleVmReplicationInfo> replications(VmReplicationQuery vmReplicationQuery) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Listing and details use PeerClient's own query helpers rather than its peer field.
            return peer.listVmReplications(vmReplicationQuery);
        }
    }

    @Override
    public SingleVmReplicationInfo replication(final String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.vmReplicationDetails(vmReplicationId);
        }
    }

    @Override
    public ReplicationsSummary replicationsSummary(Optional<String> organizationId, Optional<String> destinationVdcIds, Optional<SiteType> sourceSiteType, Optional<SiteType> destinationSiteType) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.vmReplicationsSummary(organizationId, sourceSiteType, destinationSiteType);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> start(CloudReplicationSettings settings, boolean pseudoSync, Optional<String> encryptionPassword) {
        // only replications towards the site this provider is bound to are accepted
        if (! site.equalsIgnoreCase(settings.destination.asVcloud().site)) {
            // Example: for a provider bound to "SiteA", the destination "SITEA" passes while
            // "SiteB" is rejected as BadUserInput on "site". A null destination site is rejected
            // too, since equalsIgnoreCase(null) is false.
            throw new BadUserInput("site", settings.destination.asVcloud().site);
        }

        try (PeerClient peer = peerConnector.acquire(site)) {
            // The pseudoSync flag travels with the settings inside a PeerCloudReplicationSettings
            // wrapper, because the peer's start call takes a single argument.
            return peer.peer.startVmReplication(new PeerCloudReplicationSettings(settings, pseudoSync));
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> failover(final String vmReplicationId, VmReplicationFailoverSettings vmFailoverSettings) {
        // Checked before acquiring a client, so non-vCloud VM failover settings fail with
        // BadRequestException without contacting the peer; accepted settings are narrowed to their
        // vCloud VM form.
        if (!vmFailoverSettings.isVcloudVmSettings()) {
            throw new BadRequestException();
        }
        
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.failoverVm(vmReplicationId, vmFailoverSettings.asVcloudVmSettings());
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> migrate(final String vmReplicationId, VmReplicationPlannedMigrationSettings vmMigrationSettings) {
        // Planned migration here accepts only vCloud VM settings and sends their converted form,
        // unlike the vApp provider, which also takes template settings.
        if (!vmMigrationSettings.isVcloudVmSettings()) {
            throw new BadRequestException();
        }
        
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vmPlannedMigration(vmReplicationId, vmMigrationSettings.asVcloudVmSettings());
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> failoverTest(final String vmReplicationId,
            final VmReplicationFailoverTestSettings vmFailoverTestSettings) {
        // Same precondition and conversion as failover, applied to failover test settings.
        if (!vmFailoverTestSettings.isVcloudVmSettings()) {
            throw new BadRequestException();
        }
        
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vmFailoverTest(vmReplicationId, vmFailoverTestSettings.asVcloudVmSettings());
        }
    }


    @Override
    public C4ApiTask<SingleVmReplicationInfo> cleanupFailoverTest(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.cleanupVmFailoverTest(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<Void> stop(final String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.stopVmReplication(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> pause(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.pauseVmReplication(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> resume(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.resumeVmReplication(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> sync(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.syncVmReplication(vmReplicationId);
        }
    }

    @Override
    public List<ReplicationInstance> instances(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Instances are listed through PeerClient's own helper and returned as the peer's
            // list.
            return peer.listVmReplicationInstances(vmReplicationId);
        }
    }

    @Override
    public VirtualHardware virtualHardware(final String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.getVirtualHardware(vmReplicationId);
        }
    }

    @Override
    public Map<String, VirtualHardware> bulkVirtualHardware(Set<String> replicationIds) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Hardware for the whole id set comes from a single peer call rather than one call per
            // replication.
            return peer.bulkVirtualHardware(replicationIds);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> reverse(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.reverseVmReplication(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> vmReconfigure(final String replicationId, C4ReplicationReconfigureSettings settings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.reconfigureVmReplication(replicationId, settings);
        }
    }

    @Override
    public C4ApiTask<List<SingleVmReplicationInfo>> reconfigureSlaProfile(C4ReplicationSlaProfileReconfigureSettings bulkSettings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // One bulk request changes the SLA profile of several replications; the task yields
            // the updated list.
            return peer.peer.vmReconfigureSlaProfile(bulkSettings);
        }
    }

    @Override
    public SingleVmReplicationInfo vmChown(String vmsId, ChownSettings settings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // The ownership change returns the updated replication directly, not a task.
            return peer.peer.vmChown(vmsId, settings);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> applyVmStorageProfile(String replicationId, final StorageProfileSettings settings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vmStorageProfile(replicationId, settings);
        }
    }

    @Override
    public C4ApiTask<List<BulkApplyStorageProfileResult>> bulkApplyVmStorageProfile(String vimServerInstanceUuid, String datastoreMoref, String storageProfile) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public VmReplicationNetworkSettings getNetworkSettings(final String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.getVmNetworkSettings(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<VmReplicationNetworkSettings> replaceNetworkSettings(final String vmReplicationId,
                                                                           final VmReplicationNetworkSettings networkSettings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Network replacement is asynchronous; its task yields the resulting network settings.
            return peer.peer.replaceVmNetworkSettings(vmReplicationId, networkSettings);
        }
    }

    @Override
    public ReplicationSource getSource(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Source lookup uses PeerClient's own helper, not its peer field.
            return peer.getVmSource(vmReplicationId);
        }
    }

    @Override
    public DataPoints replicationTrafficSamples(String vmReplicationId, Optional<Interval> interval, Optional<Long> startTime,
                                                Optional<Long> endTime) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // The interval, start and end filters are forwarded unchanged, empty Optionals
            // included, and the peer's DataPoints are returned as is.
            return peer.getReplicationTrafficSamples(vmReplicationId, interval, startTime, endTime);
        }
    }

    @Override
    public DataPoints replicationDiskUsageSamples(String vmReplicationId, Optional<Interval> interval, Optional<Long> startTime,
                                                  Optional<Long> endTime) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Disk usage samples get the same pass-through of the optional interval and time
            // bounds as traffic samples.
            return peer.getReplicationDiskUsageSamples(vmReplicationId, interval, startTime, endTime);
        }
    }

    @Override
    public DataPoint realtimeSample(String vmReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Returns a single DataPoint rather than a series.
            return peer.getRealtimeSample(vmReplicationId);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> reconfigureDisks(final String replicationId, final List<Integer> xcludedDisks) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Excluded disks are a flat list of disk numbers for this replication, unlike the
            // keyed map used for vApps.
            return peer.peer.reconfigureVmDisks(replicationId, xcludedDisks);
        }
    }

    @Override
    public C4ReplicationInstanceDetails instanceDetails(final String replicationId, final String instanceId) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Instance details are read through PeerClient's own helper, while pinning, unpinning
            // and pruning below go through its peer field.
            return peerClient.getVmInstanceDetails(replicationId, instanceId);
        }
    }

    @Override
    public C4ReplicationInstanceDetails pinInstance(final String replicationId, final String instanceId) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Pinning returns the updated instance details synchronously rather than a task.
            return peerClient.peer.pinInstance(replicationId, instanceId);
        }
    }

    @Override
    public C4ReplicationInstanceDetails unpinInstance(final String replicationId, final String instanceId) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Unpinning likewise returns the instance details directly.
            return peerClient.peer.unpinInstance(replicationId, instanceId);
        }
    }

    @Override
    public C4ApiTask<Void> pruneInstance(final String replicationId, final String instanceId) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Pruning is asynchronous, and its task carries no result value.
            return peerClient.peer.pruneInstance(replicationId, instanceId);
        }
    }

    @Override
    public C4ApiTask<SingleVmReplicationInfo> configureRtVm(String vmReplicationId) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            return peerClient.peer.configureRtVm(vmReplicationId);
        }
    }

    @Override
    public Map<UUID, Integer> getNumberOfOngoingReplications(Set<UUID> destinationOrgVdcIds) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Counts come back as a UUID-keyed map for the requested destination org VDC ids, from
            // one peer call.
            return peerClient.peer.getNumberOfOngoingReplications(destinationOrgVdcIds);
        }
    }

    @Override
    public QueryResult<TimePeriod> replicationRpoViolations(String vmReplicationId, RpoViolationsQuery spafQueryParams) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // The check needs the connected peer's apiVersion, so it runs after acquiring the
            // client; the client is still closed when it throws.
            if (!ApiVersion.isValidSince("4.5", peerClient.apiVersion)) {
                // Example: a peer reporting 4.4 throws here, while a peer at 4.5 or later lets the
                // RPO-violation query through.
                throw new UnsupportedOperationException();
            }
            return peerClient.vmReplicationRpoViolations(vmReplicationId, spafQueryParams);
        }
    }

    @Override
    public VmReplicationGuestCustomizationSettings getEffectiveGuestCustomization(final String replicationId) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Effective guest customization is read synchronously from the peer.
            return peerClient.peer.getEffectiveVmGuestCustomizationSettings(replicationId);
        }
    }

    @Override
    public VmReplicationGuestCustomizationSettings replaceGuestCustomization(final String replicationId, final VmReplicationGuestCustomizationSettings guestCustomization) {
        try (PeerClient peerClient = peerConnector.acquire(site)) {
            // Replacement returns the settings as the peer reports them, not a task.
            return peerClient.peer.replaceVmGuestCustomizationSettings(replicationId, guestCustomization);
        }
    }
}
