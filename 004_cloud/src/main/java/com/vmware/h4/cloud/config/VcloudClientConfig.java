/*
 * Builds a shared VcloudSettings template and the client factories around it. Three
 * HealthCheckingFactory beans each pair a client factory with a health checker. All three run
 * their checks on the healthCheckScheduler from ThreadConfig and read the same delay, timeout and
 * retention properties, so changing one property affects all three. The task monitor polls on the
 * separate taskPollScheduler.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.service.VcdTaskProviderService;
import com.vmware.h4.cloud.service.VcloudUiPluginInstaller;
import com.vmware.h4.cloud.vcloud.VcloudHealthChecker;
import com.vmware.h4.cloud.vcloud.admin.AdminHealthChecker;
import com.vmware.h4.cloud.vcloud.admin.AdminJsonHealthChecker;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudFactory;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.JsonVcloudFactory;
import com.vmware.vcloud.client.util.VcdTaskMonitor;

import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VcloudClientConfig {

   /**
    * The hostname verifier is a NoopHostnameVerifier only when vcd.hostnameverifier.noop is true;
    * otherwise null is passed in that position.
    */
   @Bean
   @SuppressWarnings("unchecked")
   public VcloudSettings vcloudSettingsTemplate(
         @Value("${vcd.hostnameverifier.noop:false}") boolean noopHostnameVerifier,
         @Value("${vcd.default.query.page.size:100}") int queryPageSize,
         @Value("${vcd.http.timeout:60000}") int timeout,
         @Value("${vcd.http.maxconn:20}") int maxConn,
         @Value("${vcd.http.api.version:}") String apiVersion) {
      // A blank or missing vcd.http.api.version falls back to "38.0", so a value of only spaces
      // behaves the same as leaving the property out.
      return new VcloudSettings(
         URI.create("https://unused/api"),
         timeout,
         maxConn,
         noopHostnameVerifier ? new NoopHostnameVerifier() : null,
         null,
         null,
         null,
         StringUtils.isBlank(apiVersion) ? "38.0" : apiVersion,
         queryPageSize
      );
   }

   /**
    * The plain client factory, checked by VcloudHealthChecker; the qualifier is needed because
    * ThreadConfig defines several ScheduledExecutorService beans.
    */
   @Bean
   public ResourceFactory<VcloudClient, VcloudSettings> vcloudFactory(
         @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         @Value("${vcd.healthcheck.delay:30000}") long delay,
         @Value("${vcd.healthcheck.timeout:15000}") long timeout,
         @Value("${vcd.healthcheck.retention:-1}") long retention
      ) {
      return new HealthCheckingFactory<>(
         new VcloudFactory(),
         new VcloudHealthChecker(),
         scheduler,
         delay,
         timeout,
         retention
      );
   }

   /**
    * Uses the same underlying VcloudFactory as vcloudFactory, but health is judged by
    * AdminHealthChecker, which receives the runtime configuration and the UI plugin installer.
    */
   @Bean
   @SuppressWarnings("unchecked")
   public ResourceFactory<VcloudClient, VcloudSettings> adminVcloudFactory(
      final RuntimeConfig runtimeConfig,
      final VcloudUiPluginInstaller vcloudUiPluginInstaller,
      @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
      @Value("${vcd.healthcheck.delay:30000}") long delay,
      @Value("${vcd.healthcheck.timeout:15000}") long timeout,
      @Value("${vcd.healthcheck.retention:-1}") long retention
      ) {
      return new HealthCheckingFactory<>(
         new VcloudFactory(),
         new AdminHealthChecker(runtimeConfig, vcloudUiPluginInstaller),
         scheduler,
         delay,
         timeout,
         retention
      );
   }

   /**
    * The JSON variant: JsonVcloudFactory produces JsonVcloudClient instances, which are checked by
    * AdminJsonHealthChecker.
    */
   @Bean
   @SuppressWarnings("unchecked")
   public ResourceFactory<JsonVcloudClient, VcloudSettings> jsonVcloudFactory(
         @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         @Value("${vcd.healthcheck.delay:30000}") long delay,
         @Value("${vcd.healthcheck.timeout:15000}") long timeout,
         @Value("${vcd.healthcheck.retention:-1}") long retention
      ) {
      return new HealthCheckingFactory<>(
         new JsonVcloudFactory(),
         new AdminJsonHealthChecker(),
         scheduler,
         delay,
         timeout,
         retention
      );
   }

   /**
    * Polls tasks through VcdTaskProviderService on the taskPollScheduler (5 threads by default),
    * once every pollInterval (default 500).
    */
   @Bean
   public VcdTaskMonitor vcdTaskMonitor(
         @Qualifier("taskPollScheduler") ScheduledExecutorService scheduler,
         VcdTaskProviderService vcdTaskProviderService,
         @Value("${vcd.task.poll.interval:500}") long pollInterval
      ) {
      return new VcdTaskMonitor(scheduler, vcdTaskProviderService, pollInterval);
   }
}
