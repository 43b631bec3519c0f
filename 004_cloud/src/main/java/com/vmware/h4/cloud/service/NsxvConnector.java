/*
 * Turns stored NSX-V manager records into client settings and connections, and keeps retrying
 * managers that are not online. Settings are built from the record's address, thumbprint, username
 * and encrypted password. Clients come from the health-checking factory, while validateEndpoint
 * uses a plain NsxvFactory for a one-off check. After the Spring context is refreshed,
 * connectOfflineNsxv runs every 30 seconds. It pings each registered manager that the state
 * repository does not list as online and records failures there.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.NsxvAuthenticationFailureException;
import com.vmware.h4.cloud.api.exceptions.NsxvManagerNotFound;
import com.vmware.h4.cloud.api.exceptions.NsxvManagerNotRegistered;
import com.vmware.h4.cloud.api.model.NsxvManagerInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.repo.NsxvManagerRepo;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.nsxv.client.CredentialsAuth;
import com.vmware.nsxv.client.NsxvClient;
import com.vmware.nsxv.client.NsxvFactory;
import com.vmware.nsxv.client.NsxvSettings;
import com.vmware.nsxv.exception.NsxvAuthenticationException;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class NsxvConnector {
    private static final Logger log = LoggerFactory.getLogger(NsxvConnector.class);

    @Autowired
    protected HealthCheckingFactory<NsxvClient, NsxvSettings> nsxvFactory;
    @Autowired
    protected NsxvStateRepo nsxvStateRepo;
    @Autowired
    protected NsxvManagerRepo nsxvManagerRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;
    @Autowired
    protected SecretKeeper secretKeeper;

    @Value("${nsxv.http.timeout:15000}")
    private int timeoutMillis;
    @Value("${nsxv.http.maxconn:2}")
    private int maxConn;

    public NsxvClient acquire(UUID vcId) {
        return acquire(nsxvManagerRepo.getNsxvManager(vcId));
    }

    public NsxvClient acquire(NsxvManagerInfo nsxvManager) {
        NsxvSettings nsxvSettings = getNsxvSettings(nsxvManager);
        return nsxvFactory.acquire(nsxvSettings);
    }

    /**
     * Probes the endpoint by listing edges with a client from a new NsxvFactory rather than the
     * health-checking one. A rejected login becomes NsxvAuthenticationFailureException naming the
     * address; other errors pass through.
     */
    public void validateEndpoint(NsxvManagerInfo nsxvManager) {
        var nsxvSettings = getNsxvSettings(nsxvManager);

        try (NsxvClient client = new NsxvFactory().acquire(nsxvSettings)) {
            client.listEdges();
        } catch (NsxvAuthenticationException e) {
            throw new NsxvAuthenticationFailureException(nsxvManager.address);
        }
    }

    public void evict(NsxvSettings settings) {
        try {
            nsxvFactory.evict(settings);
        } catch (IllegalStateException ignored) {
            // ignored, the state is cleared regardless
        }
        nsxvStateRepo.clearState(settings.id);
    }

    /**
     * Returns null when no manager is stored for the id, or when its thumbprint or password is
     * missing, so callers must check for null. A vcId that is not a valid UUID still throws
     * IllegalArgumentException from UUID.fromString.
     */
    public NsxvSettings getNsxvSettings(String vcId) {
        try {
            NsxvManagerInfo nsxvInfo = nsxvManagerRepo.getNsxvManager(UUID.fromString(vcId));
            if (nsxvInfo.thumbprint == null || nsxvInfo.password == null) {
                return null;
            }
            return getNsxvSettings(nsxvInfo);
        } catch (NsxvManagerNotFound e) {
            return null;
        }
    }

    /**
     * A blank thumbprint means the manager was never registered, so NsxvManagerNotRegistered is
     * thrown before any URI work.
     */
    private NsxvSettings getNsxvSettings(NsxvManagerInfo nsxvManager) {
        if (StringUtils.isBlank(nsxvManager.thumbprint)) {
            throw new NsxvManagerNotRegistered(nsxvManager.address);
        }

        // Only the host and port of the stored address are kept, and the scheme is forced to
        // https. Path, query and user info are dropped. An address without a port keeps port -1,
        // so the rebuilt URI has no port.
        URI nsxvUri = URI.create(nsxvManager.address);
        URI secureUri = null;
        try {
            secureUri = new URI("https", null, nsxvUri.getHost(), nsxvUri.getPort(),
                    null, null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // Trust rests on the stored thumbprint through ShaTrustManager, with hostname checks off.
        // The stored password is decrypted here, each time settings are built.
        return new NsxvSettings(
                secureUri, timeoutMillis, maxConn, null, new NoopHostnameVerifier(), null,
                new ShaTrustManager(nsxvManager.thumbprint, hashUtil),
                new CredentialsAuth(nsxvManager.username, secretKeeper.decrypt(nsxvManager.password)),
                nsxvManager.id
        );
    }

    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // Runs at once and then 30 000 ms after each run ends.
        scheduler.scheduleWithFixedDelay(this::connectOfflineNsxv, 0, 30000, TimeUnit.MILLISECONDS);
    }

    protected void connectOfflineNsxv() {
        // Skips the round until the local site is configured and at least one of a vCD URL or a
        // lookup-service gateway is set.
        if (!runtimeConfig.isLocalSiteConfigured() || (
                StringUtils.isBlank(runtimeConfig.vcdUrl()) && runtimeConfig.lsGateway() == null)) {
            return;
        }

        List<UUID> onlineNsxvs = nsxvStateRepo.findOnlineNsxvs();

        nsxvManagerRepo.listNsxvManagers().stream()
                .filter(nsxv -> !onlineNsxvs.contains(nsxv.id))
                .filter(nsxv -> nsxv.thumbprint != null) // indicates that it was registered/verified
                .forEach(nsxv -> {
                    // Acquiring and closing a client serves as the ping. The per-manager try keeps
                    // one failure from stopping the others, and the exception is stored as that
                    // manager's state.
                    try {
                        NsxvClient client = acquire(nsxv);
                        if (client != null) {
                            client.close();
                        }
                    } catch (Exception e) {
                        log.error("Failed to ping nsxv {}", nsxv, e);
                        nsxvStateRepo.updateState(nsxv.id, e);
                    }
                });
    }
}
