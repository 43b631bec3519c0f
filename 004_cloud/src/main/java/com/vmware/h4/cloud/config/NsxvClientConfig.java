/*
 * Registers the health-checking NSX-V client factory as a Spring bean. It wraps a plain
 * NsxvFactory together with an NsxvHealthChecker built on the injected NsxvStateRepo. The shared
 * "healthCheckScheduler" executor and three tunable property values are handed straight to
 * HealthCheckingFactory.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.service.NsxvHealthChecker;
import com.vmware.h4.cloud.service.NsxvStateRepo;
import com.vmware.nsxv.client.NsxvClient;
import com.vmware.nsxv.client.NsxvFactory;
import com.vmware.nsxv.client.NsxvSettings;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Sets up the NSX-V client factory
 *
 */
@Configuration
public class NsxvClientConfig {

    /**
     * The delay, timeout and retention defaults (30000, 20000 and 300000) apply only when the
     * nsxv.healthcheck.* properties are absent, and they are passed through unchanged.
     */
    @Bean
    public HealthCheckingFactory<NsxvClient, NsxvSettings>
    nsxvFactory(final NsxvStateRepo nsxvStateRepo,
            @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
            @Value("${nsxv.healthcheck.delay:30000}") final Long delay,
            @Value("${nsxv.healthcheck.timeout:20000}") final Long timeout,
            @Value("${nsxv.healthcheck.retention:300000}") final Long retention) {
        // Built as a raw type with a cast, so the compiler does not check the factory's generic
        // arguments here; callers see only the declared return type.
        return new HealthCheckingFactory(
                (ResourceFactory) new NsxvFactory(),
                new NsxvHealthChecker(nsxvStateRepo),
                scheduler, delay, timeout, retention);
    }
}
