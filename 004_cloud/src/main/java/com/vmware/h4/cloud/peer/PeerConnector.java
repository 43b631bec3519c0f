/*
 * Opens REST clients to peer sites and keeps retrying offline peers in the background. A site name
 * is resolved through PeerRepo within the caller's org and admin rights. The result becomes
 * CloudSettings that pin the peer certificate by thumbprint and may route through a tunnel, and
 * the resource factory opens the client from them. After the Spring context refreshes, a scheduled
 * task tries to connect to every offline peer in parallel, waiting five seconds between runs.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.http.UriHelper;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class PeerConnector {
    private static final Logger log = LoggerFactory.getLogger(PeerConnector.class);

    @Autowired
    @Qualifier("clientCertificate")
    protected ClientCertificate clientCertificate;
    @Autowired
    protected HashUtil hashUtil;
    @Autowired
    protected ResourceFactory<PeerClient, CloudSettings> restFactory;
    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;
    @Autowired
    protected ExecutorService offlinePeerReconnectPool;
    @Autowired
    protected PeerRepo peerRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected C4SecurityHolder securityHolder;

    @Value("${cloud.http.maxconn:50}")
    private int maxConn;
    @Value("${cloud.http.timeout:50000}")
    private int timeoutMillis;

    /**
     * settingsModifier lets callers adjust the settings before the client is opened. A
     * NotAuthenticatedException from the factory is rethrown as
     * RemoteAuthenticationFailureException.
     */
    private PeerClient acquire(PeerSiteInfo peer, Function<CloudSettings, CloudSettings> settingsModifier) {
        try {
            return restFactory.acquire(settingsModifier.apply(toSettings(peer)));
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationFailureException();
        }
    }

    private PeerClient acquire(PeerSiteInfo peer) {
        return acquire(peer, Function.identity());
    }

    public PeerClient acquire(String site) {
        return acquire(site, Function.identity());
    }

    public PeerClient acquire(String site, Function<CloudSettings, CloudSettings> settingsModifier) {
        // The lookup is scoped by the current user's org and admin flag, so a site outside that
        // scope fails with SiteNotFoundException just like an unknown site.
        PeerSiteInfo peer = peerRepo.findBySite(site, securityHolder.getUserOrg(), securityHolder.isAnyAdmin()).orElseThrow(() -> new SiteNotFoundException(site));
        return acquire(peer, settingsModifier);
    }

    /**
     * With a tunnel endpoint configured, requests go to the tunnel and the peer API host is passed
     * as a separate setting. Without one, requests go straight to the peer API URL. Server trust
     * is decided by ShaTrustManager against peer.apiThumbprint, not by hostname.
     */
    public CloudSettings toSettings(PeerSiteInfo peer) {
        URI tunnelEndpoint = runtimeConfig.getTunnelEndpoint();
        URI peerApiUri = UriHelper.mkUri(peer.apiUrl);
        return new CloudSettings(
                tunnelEndpoint == null ? peerApiUri : tunnelEndpoint,
                timeoutMillis,
                maxConn,
                tunnelEndpoint == null ? null : peerApiUri.getHost(),
                new NoopHostnameVerifier(),
                clientCertificate,
                new ShaTrustManager(peer.apiThumbprint, hashUtil),
                null,
                null,
                peer.site,
                null
        );
    }

    /**
     * Opens one peer client and closes it again. Failures are only logged, so the task itself
     * always completes normally.
     */
    private class PeerReconnect implements Callable<Void> {
        private final PeerSiteInfo peer;

        public PeerReconnect(PeerSiteInfo peer) {
            this.peer = peer;
        }

        @Override
        public Void call() throws Exception {
            log.debug("Reconnecting to peer {}", peer.site);
            // Acquiring the client is the reconnect attempt, and try-with-resources closes it at
            // once.
            try (RestClient ignored = acquire(peer)) {
                log.trace("Connected to peer: {}", peer.site);
            } catch (Exception e) {
                log.warn("Unable to reconnect to peer: " + peer.site);
            }
            return null;
        }
    }

    protected void offlinePeerConnector() {
        try {
            List<PeerReconnect> peerReconnectors = peerRepo.findOfflinePeers().stream().map(peer -> new PeerReconnect(peer)).collect(Collectors.toList());
            // invokeAll blocks until every reconnect task has finished, so the fixed delay starts
            // only after all offline peers have been tried.
            List<Future<Void>> futures = offlinePeerReconnectPool.invokeAll(peerReconnectors);
            for (Future<Void> f : futures) {
                try {
                    // The futures carry no result; get only waits on each one, and its exceptions
                    // are ignored because PeerReconnect logs its own.
                    f.get();
                } catch (Exception e1) {}
            }
        } catch (Exception e1) {
            // Catching everything here keeps the schedule alive, because scheduleWithFixedDelay
            // cancels all later runs once a run throws.
            log.warn("Failure while reconnecting peers", e1);
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // The first run comes five seconds after the context refresh, and each later run starts
        // five seconds after the previous one ends.
        scheduler.scheduleWithFixedDelay(this::offlinePeerConnector, 5000, 5000, TimeUnit.MILLISECONDS);
    }
}
