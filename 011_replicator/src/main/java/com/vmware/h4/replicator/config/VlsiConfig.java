/*
 * Builds the Spring beans for VLSI client connections: settings templates for vCenter and PBM,
 * health-checked connection factories for vCenter, PBM and HBR, and the settings for the local HBR
 * endpoint. All settings are made from the injected SimpleContext. All three factories share the
 * injected healthCheckScheduler for their health checks. The HBR settings present the injected
 * client certificate and check the server against the injected HBR certificate. The vCenter and
 * PBM factories are also kept in volatile fields when their bean methods run.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.replicator.services.HbrGroupSynchronizer;
import com.vmware.h4.replicator.util.HbrMonitor;
import com.vmware.resource.ResourceFactory;
import com.vmware.resource.health.HealthCheckingFactory;
import com.vmware.util.ClientCertificate;
import com.vmware.vim.binding.hbr.replica.version.version8;
import com.vmware.vim.binding.pbm.version.version2;
import com.vmware.vim.binding.vim.version.version9;
import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiFactory;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.health.pbm.PbmHealthMonitor;
import com.vmware.vlsi.client.health.vc.VcHealthMonitor;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.http.SingleThumbprintVerifier;
import com.vmware.vlsi.client.pbm.PbmConnection;
import com.vmware.vlsi.client.pbm.PbmFactory;
import com.vmware.vlsi.client.sso.tokenstore.TokenStore;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;
import com.vmware.vlsi.executor.NullExecutorFactory;
import com.vmware.vlsi.util.CertificateMatchVerifier;
import com.vmware.vlsi.util.ExceptionConverterInterceptor;
import com.vmware.vlsi.util.LoggingInvocationInterceptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VlsiConfig {
    /**
     * Assigned only inside the vcFactory bean method; volatile so a thread other than the one that
     * ran it sees the assigned factory.
     */
    protected volatile HealthCheckingFactory<VcConnection, VlsiSettings> vcFactory;
    protected volatile HealthCheckingFactory<PbmConnection, VlsiSettings> pbmFactory;

   @Bean
   public TokenStore tokenStore() {
      return new TokenStore();
   }

    /**
     * Runs the periodic health checks of all three factories below; Spring must provide a bean
     * named healthCheckScheduler.
     */
    @Autowired
    @Qualifier("healthCheckScheduler")
    protected ScheduledExecutorService scheduler;
    @Bean
    public VlsiSettings vcTemplate() throws URISyntaxException {
        return ctx.makeSettings(new URI("https://127.0.0.1/sdk"),
            new SingleThumbprintVerifier("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00"),
            version9.class);
    }

    /**
     * Same URI and thumbprint verifier as vcTemplate, but bound to the version2 PBM binding.
     */
    @Bean
    public VlsiSettings pbmTemplate() throws URISyntaxException {
        return ctx.makeSettings(new URI("https://127.0.0.1/sdk"),
            new SingleThumbprintVerifier("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00"),
            version2.class);
    }


    /**
     * Wraps a VcFactory so its connections are watched by a VcHealthMonitor on the shared
     * scheduler; the three long arguments are the same for every factory in this class.
     */
    @Bean
    public ResourceFactory<VcConnection, VlsiSettings> vcFactory() {
        vcFactory = new HealthCheckingFactory<VcConnection, VlsiSettings>(new VcFactory(), new VcHealthMonitor(),
            scheduler, 30000L,
            30000L, 600000L);
        return vcFactory;
    }

    /**
     * Same construction as vcFactory, but with PbmFactory and PbmHealthMonitor, and stored in the
     * pbmFactory field.
     */
    @Bean
    public ResourceFactory<PbmConnection, VlsiSettings> pbmFactory() {
        pbmFactory =  new HealthCheckingFactory<PbmConnection, VlsiSettings>(new PbmFactory(), new PbmHealthMonitor(),
            scheduler, 30000L,
            30000L, 600000L);
        return pbmFactory;

    }

    /**
     * Unlike the other two factories this one is not kept in a field; its HbrMonitor is built with
     * the HbrGroupSynchronizer bean that Spring passes in.
     */
    @Bean
    public ResourceFactory<VlsiConnection, VlsiSettings> hbrFactory(HbrGroupSynchronizer hbrGroupSynchronizer) {
        HealthCheckingFactory<VlsiConnection, VlsiSettings> hbrFactory =
            new HealthCheckingFactory<VlsiConnection, VlsiSettings>(new VlsiFactory(),
                new HbrMonitor(hbrGroupSynchronizer), scheduler, 30000L,
                30000L, 600000L);
        return hbrFactory;
    }


    @Bean
    public VlsiSettings hbrSettings() {

            HttpSettings hbrHttp = new HttpSettings(
                    "https",
                    "127.0.0.1",
                    8123, "",
                    null,
                    null,
                    -1,
                    20,
                    30000,
                    clientCert,
                    null,
                        new CertificateMatchVerifier(hbrCert),
                    new NullExecutorFactory(),
                    null,
                    version8.class,
                    ctx.getVmodlContext(),
                    new ExceptionConverterInterceptor(),
                    new LoggingInvocationInterceptor(), null);
            // Joins the HTTP settings with the context's config factory and a new default
            // Authenticator.
            return new VlsiSettings(ctx.getConfigFactory(), hbrHttp, new Authenticator());
    }

    @PreDestroy
    public void shutdownVlsi() {
        log.info("Shutting down vlsi factories...");
    }

    /**
     * Spring injects these fields before it calls the bean methods, so hbrSettings and the
     * templates can use clientCert, hbrCert and ctx although they are declared further down.
     */
    @Autowired
    @Qualifier("clientCertificate")
    private ClientCertificate clientCert;

    @Autowired
    @Qualifier("hbrCertificate")
    private X509Certificate hbrCert;

    @Autowired
    protected SimpleContext ctx;


    private static final Logger log = LoggerFactory.getLogger(VlsiConfig.class);

    @Bean
    public CertificateRetriever certRetriever() {
        return new CertificateRetriever();
    }

}
