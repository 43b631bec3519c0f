/*
 * Defines five Spring beans, one each for manager, manager-admin, peer-cloud, tunnel and H4dm
 * clients. Each bean wraps a type-specific resource factory in a HealthCheckingFactory paired with
 * its own health checker. All five share the "healthCheckScheduler" executor and the
 * rest.healthcheck.delay and timeout properties, with defaults of 30000 and 20000. They differ in
 * retention: the manager and H4dm factories read rest.healthcheck.retention.user, defaulting to
 * 300000. The other three read rest.healthcheck.retention, defaulting to -1. Values are passed
 * through unchanged, so their effect is decided inside HealthCheckingFactory.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.cloud.client.C4ManagerFactory;
import com.vmware.h4.cloud.client.C4ManagerSettings;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.client.H4dmHealthMonitor;
import com.vmware.h4.cloud.client.TunnelFactory;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.PeerStateRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.peer.client.PeerCloudFactory;
import com.vmware.h4.cloud.peer.client.PeerHealthMonitor;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.service.ManagerAdminHealthChecker;
import com.vmware.h4.cloud.service.ManagerHealthChecker;
import com.vmware.h4.cloud.service.ManagerSettingsProvider;
import com.vmware.h4.cloud.service.PeerReplicationInfoService;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.h4.cloud.tunnel.TunnelMonitor;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.tnexus.client.TNexusClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RestClientConfig {

    /**
     * Pairs a fresh C4ManagerFactory with a ManagerHealthChecker driven by the
     * ManagerSettingsProvider. Its retention comes from the ".user" property, not from the one
     * used by the admin factory below.
     */
    @Bean
    public ResourceFactory<ManagerClient, C4ManagerSettings> managerFactory(
            final ManagerSettingsProvider managerSettingsProvider,
            @Qualifier("healthCheckScheduler") final ScheduledExecutorService scheduler,
            @Value("${rest.healthcheck.delay:30000}") final Long delay,
            @Value("${rest.healthcheck.timeout:20000}") final Long timeout,
            @Value("${rest.healthcheck.retention.user:300000}") final Long retention) {
        return new HealthCheckingFactory<>(
                new C4ManagerFactory(),
                new ManagerHealthChecker(managerSettingsProvider),
                scheduler, delay, timeout, retention);
    }

    /**
     * Uses its own C4ManagerFactory instance and the same ManagerSettingsProvider as
     * managerFactory. Its checker also needs RuntimeConfig, the "c4Scheduler" executor,
     * RouteManager and ConfigService, so all of these beans must exist before this one is created.
     */
    @Bean
    public ResourceFactory<ManagerClient, C4ManagerSettings> managerAdminFactory(
            final RuntimeConfig runtimeConfig,
            @Qualifier("c4Scheduler") final ExecutorService executor,
            final RouteManager routeManager,
            final ManagerSettingsProvider managerSettingsProvider,
            final ConfigService configService,
            @Qualifier("healthCheckScheduler") final ScheduledExecutorService scheduler,
            @Value("${rest.healthcheck.delay:30000}") final Long delay,
            @Value("${rest.healthcheck.timeout:20000}") final Long timeout,
            @Value("${rest.healthcheck.retention:-1}") final Long retention) {
        return new HealthCheckingFactory<>(
                new C4ManagerFactory(),
                new ManagerAdminHealthChecker(runtimeConfig, executor,
                        routeManager, managerSettingsProvider, configService),
                scheduler, delay, timeout, retention);
    }

    /**
     * Declared as CachedResourceFactory, which compiles only because HealthCheckingFactory is
     * assignable to it. PeerCloudFactory creates the clients from security, session, runtime and
     * peer data. PeerHealthMonitor checks them and receives the shared peerVersions map bean, so
     * any other holder of that map sees what the monitor writes.
     */
    @Bean
    public CachedResourceFactory<PeerClient, CloudSettings> cloudFactory(
            final GenericServerExceptionProvider serverExceptionProvider,
            final RouteManager routeManager,
            final PeerReplicationInfoService peerReplicationInfoService,
            final PeerStateRepo peerStateRepo,
            final PeerRepo peerRepo,
            final TaskResultHelper taskResultHelper,
            final C4SecurityHolder securityHolder,
            final SessionRepo sessionRepo,
            final RuntimeConfig runtimeConfig,
            final ConcurrentHashMap<String, String> peerVersions,
            @Qualifier("healthCheckScheduler") final ScheduledExecutorService scheduler,
            @Value("${rest.healthcheck.delay:30000}") final Long delay,
            @Value("${rest.healthcheck.timeout:20000}") final Long timeout,
            @Value("${rest.healthcheck.retention:-1}") final Long retention) {
        return new HealthCheckingFactory<>(
                new PeerCloudFactory(
                        securityHolder, sessionRepo, runtimeConfig, peerRepo, taskResultHelper),
                new PeerHealthMonitor(routeManager, peerReplicationInfoService, peerStateRepo, peerRepo,
                        serverExceptionProvider, peerVersions),
                scheduler, delay, timeout, retention);
    }

    /**
     * Tunnel clients are checked by a TunnelMonitor that uses RouteManager and
     * TunnelSettingsProvider. Like cloudFactory, the bean is exposed as a CachedResourceFactory.
     */
    @Bean
    public CachedResourceFactory<TNexusClient, RestSettings> tunnelFactory(
            @Qualifier("healthCheckScheduler") final ScheduledExecutorService scheduler,
            @Value("${rest.healthcheck.delay:30000}") final Long delay,
            @Value("${rest.healthcheck.timeout:20000}") final Long timeout,
            @Value("${rest.healthcheck.retention:-1}") final Long retention,
            final RouteManager routeManager,
            final TunnelSettingsProvider tunnelSettingsProvider) {
        return new HealthCheckingFactory<>(
                new TunnelFactory(),
                new TunnelMonitor(routeManager, tunnelSettingsProvider),
                scheduler, delay, timeout, retention);
    }

    /**
     * Raw-type construction with a cast lets H4dmClient.Factory be passed without generic checks.
     * H4dmHealthMonitor takes no dependencies.
     */
    @Bean
    public ResourceFactory<H4dmClient, RestSettings> h4dmFactory(
            @Qualifier("healthCheckScheduler") final ScheduledExecutorService scheduler,
            @Value("${rest.healthcheck.delay:30000}") final Long delay,
            @Value("${rest.healthcheck.timeout:20000}") final Long timeout,
            @Value("${rest.healthcheck.retention.user:300000}") final Long retention) {
        return new HealthCheckingFactory(
                (ResourceFactory) new H4dmClient.Factory(),
                new H4dmHealthMonitor(),
                scheduler, delay, timeout, retention);
    }
}
