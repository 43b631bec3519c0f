/*
 * Forwards every vApp replication operation to one fixed peer site. Each method opens a PeerClient
 * for that site through the PeerConnector, makes a single call, and lets try-with-resources close
 * the client, even when the call throws. No state is kept between calls beyond the connector and
 * site name fixed at construction, so the methods can be called in any order. A few methods check
 * their input before opening a connection, and start also checks the connected peer's reported API
 * version.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateProtectionsNotAllowedException;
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
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Implements VappReplicationService purely by delegation: results and tasks come back exactly as
 * the peer client returns them, with no local caching.
 */
public class RemoteVappReplicationProvider implements VappReplicationService {

    /**
     * Source of a fresh PeerClient for each call; every acquired client is closed at the end of
     * its method's try block.
     */
    protected final PeerConnector peerConnector;
    /**
     * Name of the peer site every call targets; start compares it case-insensitively with the
     * requested destination site.
     */
    protected final String site;

    public RemoteVappReplicationProvider(PeerConnector peerConnector, String site) {
        this.peerConnector = peerConnector;
        this.site = site;
    }

    @Override
    public QueryResult<VappReplicationInfo> replications(VappReplicationQuery vappReplicationQuery) {
        // Listing uses a PeerClient method for outgoing vApp replications instead of the client's
        // peer field, which most operations below go through.
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.outgoingVappReplications(vappReplicationQuery);
        }
    }

    @Override
    public ReplicationsSummary replicationsSummary(Optional<String> organizationId, Optional<String> destinationVdcIds) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.vappReplicationsSummary(organizationId);
        }
    }

    @Override
    public VappReplicationInfo replication(final String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.outgoingVappReplication(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> start(CloudReplicationSettings settings, Optional<String> encryptionPassword) {
        // only replications towards the site this provider is bound to are accepted
        if (! site.equalsIgnoreCase(settings.destination.asVcloud().site)) {
            // Example: a provider built for "SiteA" accepts the destination site "sitea" but
            // rejects "SiteB", reporting the value under the "site" field. A null destination site
            // also fails here, because equalsIgnoreCase(null) is false.
            throw new BadUserInput("site", settings.destination.asVcloud().site);
        }
        
        // The version check needs the connected peer's apiVersion, so it runs inside the try
        // block; if it throws, the client is still closed.
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Only non-migration requests with a vApp template source are gated; template
            // migrations and non-template sources skip the version check.
            if (settings.source.isVappTemplateSource() && ! settings.isMigration) {
                // vapp-template protection is supported from v4.6
                if (! ApiVersion.isValidSince("4.6", peer.apiVersion)) {
                    // Example: a peer reporting 4.5 ends up here, while a peer at 4.6 or later
                    // goes on to start the replication.
                    throw new VAppTemplateProtectionsNotAllowedException();
                }
            }

            return peer.peer.startVappReplication(settings);
        }
    }

    @Override
    public C4ApiTask<Void> stop(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.stopVappReplication(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> failover(String id, VappReplicationFailoverSettings settings) {
        // Validation runs before a client is acquired, so non-vCloud vApp failover settings fail
        // with BadRequestException without contacting the peer.
        if (! settings.isVcloudVappSettings()) {
            throw new BadRequestException();
        }

        try (PeerClient peer = peerConnector.acquire(site)) {
            // The settings are narrowed to their vCloud vApp form before being sent.
            return peer.peer.failoverVapp(id, settings.asVcloudVappSettings());
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> migrate(String id, VappReplicationPlannedMigrationSettings settings) {
        // Unlike failover and failover test, planned migration also accepts vApp template
        // settings, so the whole settings object is forwarded without conversion.
        if (! (settings.isVcloudVappSettings() || settings.isVappTemplateSettings())) {
            throw new BadRequestException();
        }
        
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vappPlannedMigration(id, settings);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> failoverTest(String vAppReplicationId, VappReplicationFailoverTestSettings settings) {
        // Same rule as failover: only vCloud vApp settings pass, and they are converted before the
        // peer call.
        if (! settings.isVcloudVappSettings()) {
            throw new BadRequestException();
        }

        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vappFailoverTest(vAppReplicationId, settings.asVcloudVappSettings());
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> cleanupFailoverTest(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.cleanupVappFailoverTest(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> pause(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.pauseVappReplication(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> resume(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.resumeVappReplication(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> sync(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.syncVappReplication(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> reverse(String vAppReplicationId, Optional<String> encryptionPassword) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.reverseVappReplication(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> vappReconfigure(String replicationId, C4ReplicationReconfigureSettings settings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.reconfigureVappReplication(replicationId, settings);
        }
    }

    @Override
    public C4ApiTask<List<VappReplicationInfo>> reconfigureSlaProfile(C4ReplicationSlaProfileReconfigureSettings bulkSettings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // One bulk request carries the SLA profile change for several replications, and the
            // returned task yields the list of updated vApp replications.
            return peer.peer.vAppReconfigureSlaProfile(bulkSettings);
        }
    }

    @Override
    public VappReplicationInfo vappChown(String vAppsId, ChownSettings settings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // The ownership change returns the updated replication directly rather than a task.
            return peer.peer.vappChown(vAppsId, settings);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> applyVappStorageProfile(String vAppReplicationId, final VappStorageProfileSettings settings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vappStorageProfile(vAppReplicationId, settings);
        }
    }

    @Override
    public VAppReplicationNetworkSettings getNetworkSettings(final String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.getVappNetworkSettings(vAppReplicationId);
        }
    }

    @Override
    public C4ApiTask<VAppReplicationNetworkSettings> replaceNetworkSettings(final String vAppReplicationId,
                                                                            final VAppReplicationNetworkSettings networkSettings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.replaceVappNetworkSettings(vAppReplicationId, networkSettings);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> reconfigureDisks(String replicationId, Map<String, List<Integer>> vmExcludedDisks) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Excluded disks arrive as a map from string key to a list of disk numbers and are
            // forwarded as given.
            return peer.peer.reconfigureDisksVappReplication(replicationId, vmExcludedDisks);
        }
    }

    @Override
    public VappReplicationGuestCustomizationSettings getEffectiveGuestCustomization(String replicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.getEffectiveVappGuestCustomizationSettings(replicationId);
        }
    }

    @Override
    public VappReplicationGuestCustomizationSettings replaceGuestCustomizationSettings(final String replicationId,
                                                                                       final VappReplicationGuestCustomizationSettings guestCustomizationSettings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.replaceVappGuestCustomizationSettings(replicationId, guestCustomizationSettings);
        }
    }

    @Override
    public C4ApiTask<VappReplicationInfo> configureRtVapp(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.configureRtVapp(vAppReplicationId);
        }
    }

    @Override
    public TemplateSettings getTemplateSettings(String vAppReplicationId) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Template settings are read synchronously, returning the settings object instead of a
            // task.
            return peer.peer.getTemplateSettings(vAppReplicationId);
        }
    }

    @Override
    public TemplateSettings replaceTemplateSettings(String vAppReplicationId, TemplateSettings templateSettings) {
        try (PeerClient peer = peerConnector.acquire(site)) {
            // Replacement is also synchronous and returns the template settings object the peer
            // sends back.
            return peer.peer.replaceTemplateSettings(vAppReplicationId, templateSettings);
        }
    }

}
