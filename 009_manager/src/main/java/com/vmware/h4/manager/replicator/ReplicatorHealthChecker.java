/*
 * Tracks the health of connections to replicator peers through the IHealthMonitor callbacks for
 * creation, periodic checks, errors and disposal. On creation it caches the peer's build version
 * in a shared map and, for replicators on the local site, pushes tunneling and admin-allow
 * settings to them. Each check asks the peer for its view of the connection, clears the outgoing
 * error, and compares the peer's runtime id with the last one seen to detect a restart. It then
 * stores the data address and any incoming error. Errors mark the outgoing link as failed, and
 * disposal drops the cached runtime id and version for that replicator.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorPeerClient;
import com.vmware.h4.replicator.api.diagnostics.ReplicatorConnectionHealth;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.client.ReplicatorSettings;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.spring.security.SourceIpAuthorizer;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicatorHealthChecker implements IHealthMonitor<ReplicatorPeerClient, ReplicatorSettings> {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorHealthChecker.class);
    /**
     * Maps replicator id to the runtime id last reported in check; a different value on a later
     * check means the peer restarted, and the entry is removed on disposal so a reconnect starts
     * without a stored id.
     */
    protected final ConcurrentHashMap<UUID, UUID> runtimeIds = new ConcurrentHashMap<>();
    protected final PeerStateRepo replicatorStateRepo;
    protected final ReplicatorRepo replicatorRepo;
    protected final RuntimeConfig runtimeConfig;
    protected final GenericServerExceptionProvider serverExceptionProvider;
    protected final LwdSettingsRepo lwdSettingsRepo;
    /**
     * Passed in by the constructor rather than created here, so the same map can be read by
     * whoever supplied it; keyed by replicator id, filled on creation and emptied on disposal.
     */
    protected final ConcurrentHashMap<UUID, String> peerVersions;

    public ReplicatorHealthChecker(PeerStateRepo replicatorStateRepo, RuntimeConfig runtimeConfig, ReplicatorRepo replicatorRepo, GenericServerExceptionProvider serverExceptionProvider, LwdSettingsRepo lwdSettingsRepo, ConcurrentHashMap<UUID, String> peerVersions) {
        this.replicatorStateRepo = replicatorStateRepo;
        this.runtimeConfig = runtimeConfig;
        this.replicatorRepo = replicatorRepo;
        this.serverExceptionProvider = serverExceptionProvider;
        this.lwdSettingsRepo = lwdSettingsRepo;
        this.peerVersions = peerVersions;
    }

    @Override
    public void onCreated(ReplicatorPeerClient client, ReplicatorSettings settings) {
        // If fetching the version throws, the error clearing and tunneling setup below are not
        // reached.
        cacheBuildVersion(client, settings);

        log.debug("Connected to replicator {} ({})", settings.id, settings.baseURI);

        // The connection has just been made, so any earlier outgoing error for this replicator is
        // cleared.
        replicatorStateRepo.setOutgoingCommError(settings.id, Optional.empty());
        configureReplicatorTunneling(client, settings.id);
    }

    /**
     * Chooses the about call by the client's apiVersion: when isValidUntil("4.3") holds it uses
     * about() and leaves shared replicators out of the map entirely; otherwise it uses _about().
     */
    protected void cacheBuildVersion(ReplicatorPeerClient client, ReplicatorSettings settings) {
        String buildVersion;
        if (ApiVersion.isValidUntil("4.3", client.apiVersion)) {
            // shared replicators are skipped for older API versions
            if (settings.isShared) {
                return;
            }
            buildVersion = client.about().buildVersion;
        } else {
            buildVersion = client._about().buildVersion;
        }
        // Overwrites any version already stored for the same replicator id.
        peerVersions.put(settings.id, buildVersion);
    }

    /**
     * Configure the tunneling service and the admin allow rules on replicators
     * that belong to the local site, using the configured tunnel endpoint.
     * @param client a replicator peer client
     * @param replicatorId the uuid of the replicator
     */
    protected void configureReplicatorTunneling(ReplicatorPeerClient client, UUID replicatorId) {

        // Get the tunnel endpoint from the config
        final URI tunnelingEndpoint = runtimeConfig.getTunnelEndpoint();
        // Both a tunnel endpoint and a local site are required; without either, only a debug line
        // is logged and nothing is sent to the replicator.
        if (tunnelingEndpoint != null && runtimeConfig.isLocalSiteConfigured()) {
            // check if this replicator is part of the local site
            final Optional<ReplicatorInfo> rtr = replicatorRepo.findByInstanceId(replicatorId);
            // Replicators missing from the repository or belonging to another site are left
            // untouched.
            if (!rtr.isEmpty() && runtimeConfig.isLocalSite(rtr.get().site)) {
                log.debug("Updating tunnel endpoint config for local replicator: {}", replicatorId);
                try {
                    // The returned LwdSettings are stored by replicator id; a failure here is only
                    // logged and does not stop the admin-allow step below.
                    LwdSettings lwdSettings = client.registerTunnelingService(tunnelingEndpoint.getHost(), tunnelingEndpoint.getPort());
                    lwdSettingsRepo.put(replicatorId, lwdSettings);
                } catch (Exception e) {
                    log.warn("Could not (re)configure tunneling for replicator: " + replicatorId, e);
                }
                // Outside V2V the configured adminAllow rules are rendered and sent, while in V2V
                // the allow-all rule is sent; in both branches a failure is logged without the
                // exception.
                if (!runtimeConfig.isV2V()) {
                    // apply the configured adminAllow rules
                    try {
                        client.setAdminAllowFrom(new AdminAllowFromInfo(SourceIpAuthorizer.renderRules(runtimeConfig.getAdminAllowFrom())));
                    } catch (Exception e) {
                        log.warn("Could not update adminAllow for replicator {}", replicatorId);
                    }
                } else {
                    // In v2v allow all
                    try {
                        client.setAdminAllowFrom(new AdminAllowFromInfo(SourceIpAuthorizer.ALLOW_ALL_RULE.rawAddress()));
                    } catch (Exception e) {
                        log.warn("Could not update adminAllow for replicator {}", replicatorId);
                    }
                }
            } else {
                log.debug("Replicator not on local site: {}", replicatorId);
            }
        } else {
            log.debug("Tunneling not configured or local site not configured while connecting to replicator: {}", replicatorId);
        }
    }

    @Override
    public void onDisposed(ReplicatorPeerClient client, ReplicatorSettings settings) {
        // remove returns the last runtime id, or null if check never succeeded, and that value is
        // included in the log line.
        UUID replicatorRuntimeId = runtimeIds.remove(settings.id);
        peerVersions.remove(settings.id);
        log.debug("Disconnected from replicator {} @ {} | runtimeId = {}", settings.id,
                settings.baseURI, replicatorRuntimeId);
    }

    /**
     * Reaching the peer at all proves the outgoing link works, so the outgoing error is cleared
     * before anything else is evaluated.
     */
    @Override
    public void check(ReplicatorPeerClient client, ReplicatorSettings settings) throws Exception {
        ReplicatorConnectionHealth remoteCommError = client.getConnectionHealth();
        replicatorStateRepo.setOutgoingCommError(settings.id, Optional.empty()); // we're clearly online

        // put stores the new id and returns the old one: on the first check it returns null, so no
        // reboot is reported; if a later check returns runtime id B where A was stored, the
        // IOException is thrown, but B is already stored, so the next check passes.
        UUID previousValue = runtimeIds.put(settings.id, remoteCommError.runtimeId);

        if (previousValue != null && !previousValue.equals(remoteCommError.runtimeId)) {
            log.info("Detected a reboot for replicator: {}", settings.id);
            // Detected reboot
            throw new IOException("Replicator " + settings.id + " has been rebooted");
        }

        // connectionError is the peer's view of its link back to this manager; it is only logged
        // here and is stored below.
        if (remoteCommError.connectionError.isPresent()) {
            log.warn("Replicator {} has an issue talking back to us: {}", settings.id, remoteCommError);
        } else {
            log.info("Replicator {} can talk back to us", settings.id);
        }
        // The data address is refreshed on every check that gets past the reboot test.
        replicatorRepo.updateDataAddress(settings.id, remoteCommError.dataAddress);
        // An API error reported by the peer is turned into an exception by
        // serverExceptionProvider; an empty value clears the incoming error.
        replicatorStateRepo.setIncomingCommError(settings.id,
                remoteCommError
                        .connectionError
                        .toOptional()
                        .map(apiError -> serverExceptionProvider.get(apiError)));
    }

    @Override
    public void onError(ReplicatorPeerClient client, ReplicatorSettings settings, Throwable t) {
        log.warn("Connectivity issue for replicator: " + settings.id, t);
        // Throwables that are not Exceptions, such as Errors, are wrapped in a RuntimeException
        // because the repository stores an Exception.
        Exception e = t instanceof Exception ? (Exception) t : new RuntimeException(t);
        replicatorStateRepo.setOutgoingCommError(settings.id, Optional.of(e));
    }
}
