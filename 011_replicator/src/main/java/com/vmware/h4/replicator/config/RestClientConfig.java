/*
 * Declares the Spring beans that create REST clients for the replicator's peers: manager peers,
 * the lwdproxy, the data mover and, under the onprem profile, cloud, tunnel and autonomous edge
 * endpoints. Most beans wrap a plain client factory in a HealthCheckingFactory, together with a
 * matching checker or monitor and a health-check scheduler, so each client kind is both created
 * and watched through one object. Every wrapped factory gets its delay, timeout and retention from
 * the same three properties. The cloud factory is the only bean returned without a health-checking
 * wrapper.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.h4.replicator.client.H4CloudFactory;
import com.vmware.h4.replicator.h4dm.DataMoverCertProvider;
import com.vmware.h4.replicator.h4dm.DataMoverHealthMonitor;
import com.vmware.h4.replicator.h4dm.DmReplicationsSynchronizer;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.lwdproxy.LwdproxyClient;
import com.vmware.h4.replicator.lwdproxy.LwdproxyFactory;
import com.vmware.h4.replicator.lwdproxy.LwdproxyHealthMonitor;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.services.ManagerConnector;
import com.vmware.h4.replicator.services.ManagerHealthChecker;
import com.vmware.h4.replicator.services.ManagerPeerClient;
import com.vmware.h4.replicator.services.ManagerPeerFactory;
import com.vmware.h4.replicator.services.ManagerStateSynchronizer;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeHealthChecker;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeStateRepo;
import com.vmware.h4.replicator.tunnel.RouteManager;
import com.vmware.h4.replicator.tunnel.TunnelMonitor;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.h4dm.client.DataMoverFactory;
import com.vmware.h4dm.client.DataMoverSettings;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeFactory;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeSettings;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.TNexusFactory;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class RestClientConfig {

    /**
     * Passed, with timeout and retention below, to each HealthCheckingFactory built here. Unset
     * properties give 30000, 20000 and -1 respectively.
     */
    @Value("${rest.healthcheck.delay:30000}")
    protected Long delay;

    @Value("${rest.healthcheck.timeout:20000}")
    protected Long timeout;

    @Value("${rest.healthcheck.retention:-1}")
    protected Long retention;

    /**
     * The peer factory needs only ManagerRepo. The peer-state and LWD repos, the exception
     * provider and both synchronizers go only to ManagerHealthChecker. The scheduler parameter has
     * no qualifier even though ThreadConfig declares several ScheduledExecutorService beans; its
     * parameter name matches the healthCheckScheduler bean.
     */
    @Bean
    protected ResourceFactory<ManagerPeerClient, ManagerSettings> healthCheckingFactory(
            PeerStateRepo peerStateRepo,
            GenericServerExceptionProvider serverExceptionProvider,
            ScheduledExecutorService healthCheckScheduler,
            LwdSettingsRepo lwdSettingsRepo,
            ManagerStateSynchronizer managerStateSynchronizer,
            DmReplicationsSynchronizer dmReplicationsSynchronizer,
            ManagerRepo managerRepo) {
        return new HealthCheckingFactory<>(
                new ManagerPeerFactory(
                        managerRepo
                ),
                new ManagerHealthChecker(
                        peerStateRepo,
                        serverExceptionProvider,
                        lwdSettingsRepo,
                        managerStateSynchronizer,
                        dmReplicationsSynchronizer),
                healthCheckScheduler,
                delay,
                timeout,
                retention);
    }

    /**
     * LwdproxyFactory takes no arguments, so the LWD settings provider, manager connector and repo
     * reach only the health monitor.
     */
    @Bean
    protected ResourceFactory<LwdproxyClient, RestSettings> lwdproxyFactory(
            LwdSettingsProvider lwdSettingsProvider,
            ManagerConnector managerConnector,
            ManagerRepo managerRepo,
            ScheduledExecutorService healthCheckScheduler) {
        return new HealthCheckingFactory<>(
                new LwdproxyFactory(),
                new LwdproxyHealthMonitor(lwdSettingsProvider, managerConnector, managerRepo),
                healthCheckScheduler,
                delay,
                timeout,
                retention);
    }

    /**
     * h4dm.secret defaults to an empty string and is handed to DataMoverFactory as it is.
     * Certificates reach the health monitor through DataMoverCertProvider, not through the
     * factory.
     */
    @Bean
    public ResourceFactory<DataMoverClient, DataMoverSettings> dataMoverFactory(
            @Value("${h4dm.secret:}") String secret,
            @Qualifier("healthCheckScheduler") ScheduledExecutorService healthCheckScheduler,
            DataMoverCertProvider certProvider) {
        return new HealthCheckingFactory<>(
                new DataMoverFactory(secret),
                new DataMoverHealthMonitor(certProvider),
                healthCheckScheduler,
                delay,
                timeout,
                retention);
    }

    /**
     * Exists only under the onprem profile. It is the only client factory here with no health
     * checking and no scheduler.
     */
    @Bean
    @Profile("onprem")
    protected ResourceFactory<CloudClient, CloudSettings> cloudFactory() {
        return new H4CloudFactory();
    }

    /**
     * Reads the three health-check properties again as parameters, with the same keys and defaults
     * as the fields, so the values match those the other beans use. The declared return type is
     * CachedResourceFactory, which HealthCheckingFactory must extend or implement for this to
     * compile.
     */
    @Bean
    @Profile("onprem")
    public CachedResourceFactory<TNexusClient, RestSettings> tunnelFactory(
            @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
            @Value("${rest.healthcheck.delay:30000}") Long delay,
            @Value("${rest.healthcheck.timeout:20000}") Long timeout,
            @Value("${rest.healthcheck.retention:-1}") Long retention,
            RouteManager routeManager,
            TunnelSettingsProvider tunnelSettingsProvider) {
        // tnexusFactory() is a plain method, not a bean, so each call makes a new factory whose
        // clients are pinned to API version 4.7.
        return new HealthCheckingFactory<>(
                tnexusFactory(),
                new TunnelMonitor(routeManager, tunnelSettingsProvider),
                scheduler,
                delay,
                timeout,
                retention);
    }

    /**
     * Unlike the other beans, this one declares the concrete HealthCheckingFactory as its type.
     * AutonomousEdgeStateRepo is given only to the checker.
     */
    @Bean
    @Profile("onprem")
    protected HealthCheckingFactory<AutonomousEdgeClient, AutonomousEdgeSettings> edgeFactory(
            @Qualifier("healthCheckScheduler")ScheduledExecutorService scheduler,
            AutonomousEdgeStateRepo autonomousEdgeStateRepo) {
        return new HealthCheckingFactory<>(
                new AutonomousEdgeFactory(),
                new AutonomousEdgeHealthChecker(autonomousEdgeStateRepo),
                scheduler,
                delay,
                timeout,
                retention);
    }

    /**
     * Overrides only client creation. The parent builds the client from the REST settings, HTTP
     * client and cookie store, and callers receive the client returned by withApiVersion("4.7")
     * instead of the one the parent built.
     */
    protected TNexusFactory tnexusFactory() {
        return new TNexusFactory() {
            @Override
            protected TNexusClient mkClient(RestSettings restSettings, CloseableHttpClient httpClient, CookieStore cookieStore) {
                TNexusClient client = super.mkClient(restSettings, httpClient, cookieStore);
                return client.withApiVersion("4.7");
            }
        };
    }

}
