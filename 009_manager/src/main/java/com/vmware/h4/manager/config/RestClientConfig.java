/*
 * Wires three health-checked client factories for the manager: one for replicator peers, one for
 * tunnel clients and one for manager peers. Each bean wraps a plain client factory and a checker
 * or monitor in a HealthCheckingFactory, which runs on a scheduled executor. All three read the
 * same rest.healthcheck delay, timeout and retention properties, with defaults 30000, 20000 and
 * -1, so one property change affects every factory. The tunnel factory also pins the API version
 * on each client it builds.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerHealthMonitor;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.h4.manager.replicator.ReplicatorHealthChecker;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorPeerClient;
import com.vmware.h4.manager.services.ReplicatorPeerFactory;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.h4.manager.services.tunnel.TunnelMonitor;
import com.vmware.h4.replicator.client.ReplicatorSettings;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.TNexusFactory;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RestClientConfig {

	/**
	 * Replicator client factory: ReplicatorPeerFactory creates the clients and
	 * ReplicatorHealthChecker checks them. The checker shares the replicator state repo, the
	 * runtime config, the LWD settings repo and the shared replicatorVersions map with other
	 * beans. The scheduler parameter has no qualifier, unlike the other two beans. ThreadConfig
	 * defines several ScheduledExecutorService beans, so resolution relies on Spring matching the
	 * parameter name healthCheckScheduler to the bean of that name.
	 */
	@Bean
	protected ResourceFactory<ReplicatorPeerClient, ReplicatorSettings> restFactory(
	  @Value("${rest.healthcheck.delay:30000}") Long delay,
	  @Value("${rest.healthcheck.timeout:20000}") Long timeout,
	  @Value("${rest.healthcheck.retention:-1}") Long retention,
	  @Qualifier("replicatorStateRepo")
	    PeerStateRepo replicatorStateRepo,
	  ScheduledExecutorService healthCheckScheduler,
	  RuntimeConfig runtimeConfig,
	  GenericServerExceptionProvider serverExceptionProvider,
	  LwdSettingsRepo lwdSettingsRepo,
	  ReplicatorRepo replicatorRepo,
		ConcurrentHashMap<UUID, String> replicatorVersions
	) {
		return new HealthCheckingFactory<ReplicatorPeerClient, ReplicatorSettings>(
		  new ReplicatorPeerFactory(replicatorRepo),
			new ReplicatorHealthChecker(replicatorStateRepo,
		                              runtimeConfig,
		                              replicatorRepo,
		                              serverExceptionProvider,
					                        lwdSettingsRepo,
				                          replicatorVersions),
		  healthCheckScheduler, delay, timeout, retention);
	}

	/**
	 * Declared as CachedResourceFactory although it builds a HealthCheckingFactory, so injection
	 * points see only the cached-factory type. TunnelMonitor uses the route manager and the tunnel
	 * settings to health-check the TNexus clients.
	 */
	@Bean
	public CachedResourceFactory<TNexusClient,RestSettings> tunnelFactory(
	  @Qualifier("healthCheckScheduler")
	  ScheduledExecutorService scheduler,
	  @Value("${rest.healthcheck.delay:30000}") Long delay,
	  @Value("${rest.healthcheck.timeout:20000}") Long timeout,
	  @Value("${rest.healthcheck.retention:-1}") Long retention,
	  TunnelSettingsProvider tunnelSettingsProvider,
	  RouteManager routeManager
	) {
		return new HealthCheckingFactory<TNexusClient, RestSettings>(
		  tnexusFactory(),
		  new TunnelMonitor(routeManager, tunnelSettingsProvider),
		  scheduler,
		  delay,
		  timeout,
		  retention
		);
	}

	/**
	 * The scheduler is taken explicitly from healthCheckScheduler, and peer state comes from the
	 * managerStateRepo qualifier rather than replicatorStateRepo. ManagerPeerHealthMonitor
	 * receives the tunnel connector and route manager alongside the peer repo.
	 */
	@Bean
	public HealthCheckingFactory<ManagerPeerClient, ManagerPeerSettings> managerPeerFactory(
	  @Qualifier("healthCheckScheduler")
	  ScheduledExecutorService scheduler,
	  @Value("${rest.healthcheck.delay:30000}") Long delay,
	  @Value("${rest.healthcheck.timeout:20000}") Long timeout,
	  @Value("${rest.healthcheck.retention:-1}") Long retention,
	  RouteManager routeManager,
	  @Qualifier("managerStateRepo")
		PeerStateRepo managerStateRepo,
	  PeerRepo peerRepo, GenericServerExceptionProvider serverExceptionProvider, TunnelConnector tunnelConnector) {
		return new HealthCheckingFactory<>(
		  new ManagerPeerFactory(peerRepo),
		  new ManagerPeerHealthMonitor(routeManager, managerStateRepo, peerRepo, serverExceptionProvider, tunnelConnector),
		  scheduler,
		  delay,
		  timeout,
		  retention
		);
	}

	protected TNexusFactory tnexusFactory() {
		return new TNexusFactory() {
			@Override
			protected TNexusClient mkClient(
			  RestSettings settings,
			  CloseableHttpClient httpClient,
			  CookieStore cookieStore) {
				return super.mkClient(settings, httpClient, cookieStore).withApiVersion("4.7");
			}
		};
	}
}
