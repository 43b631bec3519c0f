/*
 * Answers health and diagnostic queries for the manager. The connectivity checks return null when
 * healthy and otherwise an ApiError built by convertToApiError, so callers can gather the results
 * without catching exceptions. The ping handlers for replicators and peer managers clear the
 * caller's incoming communication error in the matching state repository and return this side's
 * outgoing error for that caller. The checks probe the database, the tunnel and the SSO admin
 * service, and test whether local replicators agree on one lookup-service URL.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.h4.exceptions.common.TunnelNotConfiguredException;
import com.vmware.h4.manager.api.diagnostics.ManagerConnectionHealth;
import com.vmware.h4.manager.api.exceptions.ReplicatorsLookupServiceMismatchException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerConnectionHealth;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.h4.version.ProductVersion;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.LsGateway;
import com.vmware.vlsi.client.sso.SsoAdminConnection;
import com.vmware.vlsi.client.sso.SsoAdminServiceAuthenticator;
import com.vmware.vlsi.client.sso.SsoException;
import com.vmware.vlsi.client.sso.StsService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService extends BaseDiagnosticsService {
    private static final Logger log = LoggerFactory.getLogger(DiagnosticsService.class);

    public static final String PRODUCT_NAME = "VMware Cloud Director Availability Manager Service";

    /**
     * Two state repositories are chosen by qualifier: replicatorStateRepo is keyed by replicator
     * id and managerStateRepo by peer id. Each holds incoming and outgoing communication errors.
     */
    @Autowired
    @Qualifier("replicatorStateRepo")
    protected PeerStateRepo replicatorStateRepo;

    @Autowired
    @Qualifier("managerStateRepo")
    protected PeerStateRepo managerStateRepo;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ReplicatorConnector replicatorConnector;

    @Autowired
    protected TunnelConnector tunnelConnector;

    /**
     * Gives an empty list while no local site is configured. Otherwise it keeps the replicators
     * whose site equals the local site exactly, which is case-sensitive.
     */
    public List<ReplicatorInfo> getLocalReplicators(List<ReplicatorInfo> replicators) {
        if (!runtimeConfig.isLocalSiteConfigured()) {
            return Collections.emptyList();
        }

        String localSite = runtimeConfig.localSite();
        return replicators.stream().filter(r -> r.site.equals(localSite)).collect(Collectors.toList());
    }

    public ManagerConnectionHealth replicatorCheckHealth(String currentOwner) {
        log.debug("Received ping from replicator {}", currentOwner);
        // Clear previous incoming error on each ping successful received from the regarding
        // replicator and generate the response based on ours outgoing error
        UUID replicatorId = UUID.fromString(currentOwner);
        replicatorStateRepo.setIncomingCommError(replicatorId, Optional.empty());

        return new ManagerConnectionHealth(
                runtimeConfig.getRuntimeId(),
                new ApiOptional<>(replicatorStateRepo.getState(replicatorId).outgoingCommError),
                "application/vnd.vmware.h4-v4.7+json;charset=UTF-8");
    }

    /**
     * Example: without V2V the type is MANAGER; with V2V it is V2V_MANAGER for a provider
     * deployment and ONPREM_MANAGER otherwise.
     */
    public AboutInfo aboutInfo() {
        ServiceType type = ServiceType.MANAGER;
        if (runtimeConfig.isV2V()) {
            type = runtimeConfig.isProviderDeployment() ? ServiceType.V2V_MANAGER : ServiceType.ONPREM_MANAGER;
        }
        return new AboutInfo(
                type,
                PRODUCT_NAME,
                runtimeConfig.instanceUuid().toString(),
                ProductVersion.FULL_VERSION,
                ProductVersion.BUILD_TIMESTAMP);
    }

    /**
     * Looks up a random UUID only to see whether the query throws; the result is ignored. The
     * failure is logged only at debug level.
     */
    public ApiError checkDbConnectivity() {
        try {
            replicatorRepo.findByInstanceId(UUID.randomUUID());
            return null;
        } catch (Exception e) {
            log.debug("Unable to connect to the database", e);
            return convertToApiError(e);
        }
    }

    /**
     * Same check with a no-op touch callback.
     */
    public ApiError checkLocalReplicatorsLsUrlMismatch(List<ReplicatorInfo> localOnlineReplicators) {
        return checkLocalReplicatorsLsUrlMismatch(localOnlineReplicators, v -> {});
    }

    /**
     * The first non-null URL becomes the reference. Replicators that cannot be reached or have no
     * URL are skipped. The first URL that differs gives a mismatch error and stops the loop, and
     * an empty list gives null. touch runs once per replicator that set or matched the reference.
     * Example: for URLs A, null, A, B, touch runs for the first and third, and the fourth gives
     * the mismatch.
     */
    public ApiError checkLocalReplicatorsLsUrlMismatch(List<ReplicatorInfo> localOnlineReplicators, Consumer<Void> touch) {
        ApiError localReplicatorsLsMismatch = null;
        String lsUrl = null;
        String previousReplicatorId = null;
        for (ReplicatorInfo r : localOnlineReplicators) {
            String currentReplicatorLsUrl;
            try (ReplicatorClient rtr = replicatorConnector.acquire(r)) {
                currentReplicatorLsUrl = rtr.getLookupServiceUrl();
            } catch (Exception e) {
                log.warn("Unable to retrieve lookup service URL for replicator {}", r.id, e);
                continue;
            }
            if (currentReplicatorLsUrl == null) {
                log.debug("LS URL not configured for replicator {}", r.id);
                continue;
            }

            if (lsUrl == null) {
                lsUrl = currentReplicatorLsUrl;
            } else {
                if (!lsUrl.equals(currentReplicatorLsUrl)) {
                    localReplicatorsLsMismatch = convertToApiError(new ReplicatorsLookupServiceMismatchException());
                    log.debug(
                            "Replicators LS URLs do not match, previous replicator {} LS URL {}, current replicator {} LS URL {}",
                            previousReplicatorId, lsUrl, r.id, currentReplicatorLsUrl);
                    break;
                }
            }
            // Holds the last replicator that matched, which is what the mismatch log names as the
            // previous one.
            previousReplicatorId = r.id.toString();
            touch.accept(null);
        }
        return localReplicatorsLsMismatch;
    }


    /**
     * Same pattern as replicatorCheckHealth for peer managers, keyed directly by UUID.
     */
    public PeerConnectionHealth peerCheckHealth(UUID peerId) {
        managerStateRepo.setIncomingCommError(peerId, Optional.empty());

        return new PeerConnectionHealth(
                runtimeConfig.getRuntimeId(),
                new ApiOptional<>(managerStateRepo.getState(peerId).outgoingCommError),
                "application/vnd.vmware.h4-v4.7+json;charset=UTF-8");
    }

    public ApiError checkTunnelConnectivity() {
        // Tunneling being disabled is reported as an error, not as healthy.
        if (!runtimeConfig.isTunnelingEnabled())
            return convertToApiError(new TunnelNotConfiguredException());

        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            tunnel.checkHealth();
            return null;
        } catch (Exception e) {
            log.warn("Unable to talk to the tunnel", e);
            return convertToApiError(e);
        }
    }

    /**
     * No gateway is an error, and no stored admin credentials returns null with nothing checked.
     * Otherwise it gets a bearer token from the STS with the admin credentials and opens an SSO
     * admin connection with it.
     */
    public ApiError checkSsoConnectivity() {
        LsGateway lsGateway = runtimeConfig.lsGateway();

        if (lsGateway == null)
            return convertToApiError(new FailedToCreateLookupServiceGateway());

        SsoCredentials credentials = runtimeConfig.ssoAdminCredentials();

        if (credentials == null)
            return null;

        try {
            SsoInfo info = lsGateway.getSsoInfo();
            StsService stsService = new StsService(info.getStsEndpoint(), info.getStsCerts());
            SamlToken adminSsoToken = stsService.acquireBearer(credentials.ssoUser, credentials.ssoPassword);

            VlsiSettings ssoSettings = info.getSsoSettings().setAuthenticator(new SsoAdminServiceAuthenticator(null, adminSsoToken));

            // The empty body is intended: opening the connection without an exception is the
            // check, and try-with-resources closes it at once.
            try (SsoAdminConnection ssoAdmin = info.getSsoFactory().acquire(ssoSettings)) {
            }

            return null;
        } catch (SsoException e) {
            log.warn("Unable to talk to the sso admin", e);
            return convertToApiError((Exception) e.getCause());
        } catch (Exception e) {
            log.warn("Unable to talk to the sso admin", e);
            return convertToApiError(e);
        }
    }
}
