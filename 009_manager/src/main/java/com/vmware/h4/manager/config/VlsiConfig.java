/*
 * Builds the VLSI beans for talking to vCenter. A certificate retriever, a template VlsiSettings
 * made from the injected SimpleContext, and a health-checking VcConnection factory are built here.
 * The factory runs on the injected "healthCheckScheduler" executor, and the instance handed to
 * Spring is also kept in a field.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vim.binding.vim.version.version9;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.health.vc.VcHealthMonitor;
import com.vmware.vlsi.client.http.SingleThumbprintVerifier;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean definitions for VLSI connection health and info monitoring.
 */
@Configuration
public class VlsiConfig {
   private static final Logger log = LoggerFactory.getLogger(VlsiConfig.class);

   /**
    * Holds the same factory instance that vcFactory() returns to Spring. It stays null until that
    * bean method runs. It is volatile so a thread reading it sees the assignment made on the
    * thread that built the bean.
    */
   protected volatile HealthCheckingFactory<VcConnection, VlsiSettings> vcFactory;

   /**
    * The qualifier picks the executor bean named "healthCheckScheduler". The health-checking
    * factory gets this executor when vcFactory() builds it.
    */
   @Autowired
   @Qualifier("healthCheckScheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected SimpleContext ctx;

   @Bean
   public CertificateRetriever certRetriever() {
      return new CertificateRetriever();
   }

   /**
    * Template settings for VC connections, pointing at a placeholder
    * address with a placeholder thumbprint.
    */
   @Bean
   public VlsiSettings vcTemplate() throws URISyntaxException {
      // Settings come from the injected SimpleContext, with a fixed local SDK URI, a
      // single-thumbprint verifier and the version9 binding class. A bad URI string would throw
      // URISyntaxException during bean creation.
      return ctx.makeSettings(
            new URI("https://127.0.0.1/sdk"),
            new SingleThumbprintVerifier("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00"),
            version9.class);
   }

   /**
    * Health-checking factory that can be used to open a connection to VC.
    */
   @Bean
   public ResourceFactory<VcConnection, VlsiSettings> vcFactory() {
      // Wraps a plain VcFactory with a VcHealthMonitor and the injected scheduler. The three long
      // constants go straight to the HealthCheckingFactory constructor.
      vcFactory = new HealthCheckingFactory((ResourceFactory) new VcFactory(),
            (IHealthMonitor) new VcHealthMonitor(),
            scheduler,
            30000L,
            30000L,
            600000L);

      return vcFactory;
   }

   @PreDestroy
   public void shutdownVlsi() {
      // Runs when the Spring context destroys this configuration bean.
      log.info("Shutting down vlsi factories...");
   }
}
