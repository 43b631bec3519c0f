/*
 * Builds connection settings for replicator clients, passes them to an injected client factory,
 * and keeps retrying offline replicators in the background. Each acquire variant turns a
 * replicator record into settings through toSettings, which picks either a direct URL or the
 * tunnel endpoint, and then asks the factory for a client. evict drops the matching client only
 * when the factory is a caching one. After the context refresh, start schedules
 * offlineReplicatorConnector every five seconds; each run sends reconnect tasks to a separate pool
 * and waits for them all.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.client.ReplicatorSettings;
import com.vmware.http.UriHelper;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;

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
public class ReplicatorConnector {
    private static final Logger log = LoggerFactory.getLogger(ReplicatorConnector.class);

    @Autowired
    @Qualifier("clientCertificate")
    protected ClientCertificate clientCertificate;

    @Autowired
    protected HashUtil hashUtil;

    @Autowired
    protected ResourceFactory<ReplicatorPeerClient, ReplicatorSettings> restFactory;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected ExecutorService offlineRtrReconnectPool;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Per-replicator pool sizes: shared replicators get this limit (default 20) and dedicated ones
     * the limit below (default 5), chosen in toSettings.
     */
    @Value("${replicator.http.maxconn:20}")
    private int sharedMaxConn;

    @Value("${dedicated.replicator.http.maxconn:5}")
    private int dedicatedMaxConn;

    @Value("${replicator.http.timeout:50000}")
    private int timeoutMillis;

    /**
     * Looks the replicator up by instance id in the repository, then follows the same path as the
     * record-based overload.
     */
    public ReplicatorPeerClient acquire(UUID replicatorId) {
        ReplicatorInfo replicatorInfo = replicatorRepo.getByInstanceId(replicatorId);
        return acquire(replicatorInfo);
    }

    public ReplicatorPeerClient acquire(ReplicatorInfo replicator) {
        return restFactory.acquire(toSettings(replicator));
    }

    /**
     * Same as acquire(ReplicatorInfo), except that withTimeout replaces timeoutMillis with the
     * given timeout.
     */
    public ReplicatorPeerClient acquire(ReplicatorInfo replicator, int timeout) {
        return restFactory.acquire(toSettings(replicator).withTimeout(timeout));
    }

    /**
     * Evicts replicator clients from connection pool
     *
     * @param replicator The replicator to evict
     */
    public void evict(ReplicatorInfo replicator) {
        // Only a caching factory holds clients to drop; with any other factory this returns at
        // once, without logging.
        if (!(restFactory instanceof CachedResourceFactory)) {
            return;
        }

        CachedResourceFactory<ReplicatorPeerClient, ReplicatorSettings> cachedFactory =
          (CachedResourceFactory<ReplicatorPeerClient, ReplicatorSettings>) restFactory;

        // Evict the appropriate connections from the pool as well
        try {
            // The settings are rebuilt from the record with toSettings. An IllegalStateException
            // from the cache is ignored, so the call still completes and logs.
            cachedFactory.evict(toSettings(replicator));
        } catch (IllegalStateException ignore) {}

        log.debug("Evicted replicator {} from connection cache", replicator.id);
    }

    public ReplicatorSettings toSettings(ReplicatorInfo replicator) {
        // The default trust manager is a ShaTrustManager built from the replicator's stored
        // certificate thumbprint and the shared hash utility.
        return toSettings(replicator, new ShaTrustManager(replicator.certThumbprint, hashUtil));
    }

    public ReplicatorSettings toSettings(ReplicatorInfo replicator, TrustManager trustManager) {
        // apiUrl must be non-blank even when the tunnel will be used, because this check runs
        // before the route is chosen.
        if (StringUtils.isBlank(replicator.apiUrl)) {
            throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("apiUrl", replicator.apiUrl);
        }

        URI baseURI;
        URI tunnelEndpoint = runtimeConfig.getTunnelEndpoint();

        final String sniHostname;
        // A replicator at another site is reached through the tunnel endpoint whenever one is
        // configured, with an SNI server name derived from the replicator id. A replicator at the
        // local site, or any replicator when no tunnel is set, is called directly at its apiUrl
        // with no SNI name. For example, with a tunnel set and the replicator's site equal to
        // localSite(), the direct URL is used.
        if (tunnelEndpoint != null && !replicator.site.equals(runtimeConfig.localSite())) {
            baseURI = tunnelEndpoint;
            sniHostname = TunnelUtil.mkServerName(replicator.id);
        } else {
            baseURI = UriHelper.mkUri(replicator.apiUrl);
            sniHostname = null;
        }

        // Hostname checks are switched off with NoopHostnameVerifier, leaving the trust manager to
        // decide whether the server certificate is accepted. The replicator id and shared flag
        // travel with the settings.
        return new ReplicatorSettings(
                baseURI,
                timeoutMillis,
                (replicator.isShared() ? sharedMaxConn : dedicatedMaxConn),
                sniHostname,
                new NoopHostnameVerifier(),
                clientCertificate,
                trustManager,
                null,
                replicator.id,
                replicator.isShared());
    }

    private class ReplicatorReconnect implements Callable<Void> {
        private final ReplicatorInfo replicator;

        public ReplicatorReconnect(ReplicatorInfo replicator) {
            this.replicator = replicator;
        }

        @Override
        public Void call() {
            log.debug("Reconnecting to replicator {}", replicator.id);
            // The client is opened only to establish the connection and is closed right away by
            // try-with-resources. A failure is logged without its stack trace and never
            // propagates, so one bad replicator does not fail the batch.
            try (RestClient ignored = acquire(replicator)) {
                log.trace("Connected to replicator: {}", replicator.id);
            } catch (Exception e) {
                log.warn("Unable to reconnect to replicator: {}", replicator.id);
            }

            return null;
        }
    }

    protected void offlineReplicatorConnector() {
        try {
            // invokeAll blocks until every reconnect task has finished, so a run lasts as long as
            // the slowest replicator.
            List<ReplicatorReconnect> offlineRtrReconnectors = replicatorRepo.findOfflineReplicators()
              .stream()
              .map(replicator -> new ReplicatorReconnect(replicator))
              .collect(Collectors.toList());

            List<Future<Void>> futures = offlineRtrReconnectPool.invokeAll(offlineRtrReconnectors);
            for (Future<Void> f : futures) {
                try {
                    // Each task already catches its own errors, so anything get throws here is
                    // ignored.
                    f.get();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the scheduled job alive, because an exception escaping a
            // scheduleWithFixedDelay task would cancel all later runs.
            log.warn("Failure while reconnecting to replicators", e);
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // With a fixed delay, each run starts five seconds after the previous one ends, so long
        // reconnect rounds never overlap.
        scheduler.scheduleWithFixedDelay(
                () -> offlineReplicatorConnector(),
                5000, // Number of milliseconds to offset the operation start
                5000, // Number of milliseconds between subsequent operation runs
                TimeUnit.MILLISECONDS);
    }
}
