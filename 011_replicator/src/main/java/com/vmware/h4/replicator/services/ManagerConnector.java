/*
 * Builds connection settings for manager peers, hands out REST clients through the injected
 * resource factory, and keeps retrying peers that the repository reports as offline. toSettings
 * turns a stored peer into settings. acquire calls it directly, and evict calls it to name the
 * cache entry to drop. Once the Spring context refreshes, start puts two tasks on the shared
 * health-check scheduler: a reconnect pass every few seconds and an hourly lwdproxy resync. A
 * reconnect pass that reaches at least one manager also triggers an immediate resync.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.lwdproxy.LwdproxySynchronizer;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.http.UriHelper;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ManagerConnector {

    private final static Logger log = LoggerFactory.getLogger(ManagerConnector.class);

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    @Autowired
    ResourceFactory<ManagerPeerClient, ManagerSettings> restFactory;

    @Autowired
    @Qualifier("clientCertificate")
    protected ClientCertificate clientCertificate;

    @Autowired
    protected ManagerRepo managerRepo;

    @Autowired
    protected LwdproxySynchronizer lwdproxySynchronizer;

    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * The connection limit and timeout go into every ManagerSettings built here; the defaults of 2
     * and 10000 apply when the properties are absent.
     */
    @Value("${manager.http.maxconn:2}")
    private int maxConn;

    @Value("${manager.http.timeout:10000}")
    private int timeoutMillis;

    public ManagerPeerClient acquire(ManagerPeer manager) {
        return restFactory.acquire(toSettings(manager));
    }

    public void evict(ManagerPeer manager) {
        // Only a caching factory holds entries to drop, so for any other factory this returns at
        // once and logs nothing.
        if (!(restFactory instanceof CachedResourceFactory)) {
            return;
        }

        CachedResourceFactory<ManagerPeerClient, ManagerSettings>
                cachedFactory = (CachedResourceFactory) restFactory;

        // Only IllegalStateException is swallowed, so a second evict of the same peer is harmless;
        // any other exception still reaches the caller.
        try {
            cachedFactory.evict(toSettings(manager));
        } catch (IllegalStateException ise) {
            // it may already have been evicted
        }

        log.debug("Evicted manager {} from connection cache", manager.id);
    }

    public ManagerSettings toSettings(ManagerPeer manager) {
        URI uri = UriHelper.mkUri(manager.apiUrl);
        String sniHostname;

        // Example: with a tunnel endpoint configured and a peer URL whose host is a tunnel
        // hostname, requests go to the tunnel endpoint and the peer's own host becomes the SNI
        // hostname. Without an endpoint, or for an ordinary host, the peer URL is used as is and
        // no SNI hostname is set.
        URI tunnelEndpoint = runtimeConfig.getTunnelEndpoint();
        if (tunnelEndpoint != null && TunnelUtil.isTunnelHostname(uri.getHost())) {
            sniHostname = uri.getHost();
            uri = tunnelEndpoint;
        } else {
            sniHostname = null;
        }

        // Hostname verification is turned off here; server trust is left to a ShaTrustManager
        // built from the peer's stored certificate thumbprint.
        return new ManagerSettings(
                uri,
                timeoutMillis,
                maxConn,
                sniHostname,
                new NoopHostnameVerifier(),
                clientCertificate,
                new ShaTrustManager(manager.certThumbprint, hashUtil),
                null,
                manager.id);
    }

    public ManagerPeerClient acquire(UUID managerId) {
        Optional<ManagerPeer> manager = managerRepo.findById(managerId);
        // If no peer has this id, Optional.get throws NoSuchElementException.
        return acquire(manager.get());
    }

    /**
     * Go through all offline managers and try to connect to them if the previous attempt has failed.
     */
    public void offlineManagerConnector() {
        // The outer catch keeps exceptions from escaping the scheduled task, because
        // scheduleWithFixedDelay cancels all later runs of a task that throws.
        try {
            // A one-element array lets the lambda set the flag, since a captured local variable
            // must be effectively final.
            boolean[] reconnected = {false};

            managerRepo
                    .findOfflineManagers()
                    .forEach(
                            manager -> {
                                log.debug("Reconnecting to manager {}", manager.id);
                                // Acquiring the client is the reconnection attempt itself, and
                                // try-with-resources closes it straight away. A failure is logged
                                // without its stack trace and does not stop the loop over the
                                // remaining managers.
                                try (RestClient client = acquire(manager)) {
                                    reconnected[0] = true;
                                    log.trace("Connected to manager: {}", manager.id);
                                } catch (Exception e) {
                                    log.warn("Unable to reconnect to manager: " + manager.id);
                                }
                            });

            if (reconnected[0]) {
                // we re-established connections to 1 or more managers,
                // so resync the lwdproxy state
                resetLwdproxyState();
            }

        } catch (Exception e) {
            log.warn("Failure while reconnecting manager(s)", e);
        }
    }

    public void resetLwdproxyState() {
        lwdproxySynchronizer.sync();
    }

    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // The first reconnect pass starts 5 seconds after startup, and each later pass starts 5
        // seconds after the previous one ends. The hourly task catches its own exceptions for the
        // same reason as offlineManagerConnector.
        scheduler.scheduleWithFixedDelay(
                () -> offlineManagerConnector(),
                5 * 1000,
                5 * 1000,
                TimeUnit.MILLISECONDS);

        // resync the lwdproxy state every hour
        scheduler.scheduleWithFixedDelay(
                () -> {
                    try {
                        resetLwdproxyState();
                    } catch (Exception e) {
                        log.warn("Failure while resyncing the lwdproxy state", e);
                    }
                },
                1,
                1,
                TimeUnit.HOURS
        );
    }
}
