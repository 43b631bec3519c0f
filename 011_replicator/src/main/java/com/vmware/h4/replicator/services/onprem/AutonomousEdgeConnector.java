/*
 * Hands out autonomous edge clients through a health-checking factory, built from stored edge
 * records. Each record is turned into settings carrying its URL, a thumbprint-based trust manager,
 * the decrypted password and the edge id. A separate path checks the endpoint and credentials in
 * an update spec with a one-off client that the factory does not track. After context refresh, a
 * background task runs every 5 seconds and opens a client to every stored edge not reported
 * online. Failures are written to the edge state repo, and evict drops a factory entry and clears
 * that edge's stored state.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeUpdateSpec;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeAuthenticationFailureException;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeFactory;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeSettings;
import com.vmware.nsx.autonomous.edge.client.CredentialsAuth;
import com.vmware.nsx.autonomous.edge.exception.AutonomousEdgeAuthenticationException;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class AutonomousEdgeConnector {
    private static final Logger log = LoggerFactory.getLogger(AutonomousEdgeConnector.class);

    @Autowired
    private AutonomousEdgeRepo edgeRepo;
    @Autowired
    private AutonomousEdgeStateRepo edgeStateRepo;
    @Autowired
    protected SecretKeeper secretKeeper;
    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;
    @Autowired
    protected HealthCheckingFactory<AutonomousEdgeClient, AutonomousEdgeSettings> healthFactory;
    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    /**
     * Connection limit for factory-issued clients; validation clients use 1.
     */
    @Value("${edge.http.maxconn:2}")
    private int maxConn;
    @Value("${edge.http.timeout:15000}")
    private int timeoutMillis;

    public AutonomousEdgeClient acquire(UUID uuid) {
        return acquire(edgeRepo.getEdge(uuid));
    }

    public AutonomousEdgeClient acquire(AutonomousEdgeInfo edge) {
        // The client comes from the health-checking factory, so its health monitor callbacks apply
        // to it. The caller closes it, as connectOfflineEdges does.
        return healthFactory.acquire(toSettings(edge));
    }

    public void validateEdgeEndpoint(AutonomousEdgeUpdateSpec spec) {
        // Uses the spec's password as given, with no decryption, a single connection and no edge
        // id. Hostname checks are off, and the server is accepted by its thumbprint through
        // ShaTrustManager.
        AutonomousEdgeSettings settings = new AutonomousEdgeSettings(URI.create(spec.apiUrl), timeoutMillis, 1, null, new NoopHostnameVerifier(), null, new ShaTrustManager(spec.thumbprint, hashUtil), new CredentialsAuth(spec.username, spec.password), null);
            // A fresh AutonomousEdgeFactory keeps this probe client out of healthFactory and its
            // health monitoring.
            try (AutonomousEdgeClient client = new AutonomousEdgeFactory().acquire(settings)) {
                // The result is discarded; the call only proves reachability and credentials.
                // Authentication failure becomes an API exception carrying the URL, and any other
                // exception propagates unchanged.
                client.l2VpnSessions();
            } catch (AutonomousEdgeAuthenticationException e) {
                log.error("Failed to authenticate to the autonomous edge {}", spec);
                throw new AutonomousEdgeAuthenticationFailureException(e.url);
            }
    }

    public void evict(AutonomousEdgeSettings settings) {
        // An IllegalStateException from eviction is swallowed, so the stored state is cleared in
        // every case except other exceptions.
        try {
            healthFactory.evict(settings);
        }catch (IllegalStateException e){
            // ignored; the stored state is cleared regardless
        }
        edgeStateRepo.clearState(settings.edgeId);
    }

    public AutonomousEdgeSettings getSettings(UUID uuid) {
        return toSettings(edgeRepo.getEdge(uuid));
    }

    private AutonomousEdgeSettings toSettings(AutonomousEdgeInfo edge){
        // edge.id is passed through so health callbacks can record state under the right edge.
        return new AutonomousEdgeSettings(URI.create(edge.apiUrl), timeoutMillis, maxConn, null, new NoopHostnameVerifier(), null, new ShaTrustManager(edge.thumbprint, hashUtil), new CredentialsAuth(edge.username, secretKeeper.decrypt(edge.password)), edge.id);
    }


    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // The catch keeps one failed probe from cancelling the schedule. Both the initial delay
        // and the repeat delay are 5000 ms.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                connectToOfflineEdges();
            } catch (Exception e) {
                log.error("Failed to probe offline edges", e);
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS);
    }

    public void connectToOfflineEdges() {
        // Online ids are read once, so an edge that changes state during this pass keeps its
        // earlier status.
        List<UUID> onlineEdges = edgeStateRepo.findOnlineEdges();
        edgeRepo.listEdges().stream()
                .filter(edge -> !onlineEdges.contains(edge.id)).forEach(edge -> {
            try {
                // Acquiring the client is the probe itself; on success it is closed at once, and
                // nothing is written to state here.
                AutonomousEdgeClient client = acquire(edge);
                if (client != null){
                    client.close();
                }
            } catch (Exception e) {
                log.error("Failed to ping edge {}", edge, e);
                // Records the failure with a null uplink flag, the same shape used by the health
                // checker's onError.
                edgeStateRepo.updateState(edge.id, e, null);
            }
        });
    }
}
