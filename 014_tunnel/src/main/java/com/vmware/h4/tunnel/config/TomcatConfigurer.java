/*
 * Builds the embedded Tomcat server for the application. The factory bean opens the plain HTTP
 * port as its default connector. A connector customizer adds two more connectors beside it, using
 * the keystore settings, the HTTPS and API ports, the protocol and cipher lists and the header
 * size limit. A second bean registers a request hook for servlet requests. Spring resolves every
 * value from properties before either bean method runs.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.common.config.H4ConnectorCustomizer;
import com.vmware.h4.common.servlet.HeadersServletRequestHook;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatConfigurer {

    /**
     * These four keystore placeholders have no default, so the context cannot start unless all of
     * them are set.
     */
    @Value("${keystore.location}")
    protected String keystoreLocation;
    @Value("${keystore.password}")
    protected String keystorePassword;
    @Value("${keystore.alias}")
    protected String keyAlias;
    @Value("${keystore.keypassword}")
    protected String keyPassword;

    /**
     * The three ports default to 8087, 8047 and 8442 when their properties are absent.
     */
    @Value("${http.endpoint.port:8087}")
    protected int httpPort;

    @Value("${https.endpoint.port:8047}")
    protected int httpsPort;

    @Value("${api.port:8442}")
    protected int apiPort;

    /**
     * The protocols and ciphers default to empty strings and are handed to the customizer in that
     * form.
     */
    @Value("${https.endpoint.protocols:}")
    protected String protocols;
    @Value("${https.endpoint.ciphers:}")
    protected String ciphers;

    @Value("${http.max-http-header-size:8192}")
    protected int maxHttpHeaderSize;

    @Bean
    public ServletWebServerFactory servletContainer() {
        // The port passed here becomes the default connector's port.
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory(httpPort);
        H4ConnectorCustomizer connectorCustomizer = new H4ConnectorCustomizer(keystoreLocation,
                                                                              keystorePassword,
                                                                              keyAlias,
                                                                              keyPassword,
                                                                              httpsPort,
                                                                              apiPort,
                                                                              protocols,
                                                                              ciphers,
                                                                              maxHttpHeaderSize);
        // Both extra connectors come from the same customizer and settings, so Tomcat listens on
        // three connectors in all.
        tomcat.addAdditionalTomcatConnectors(connectorCustomizer.connector(),
                                             connectorCustomizer.apiConnector());
        return tomcat;
    }

    /**
     * The bean is registered under this method's name, not under the class name.
     */
    @Bean
    public HeadersServletRequestHook mdcServletRequestHook() {
        return new HeadersServletRequestHook();
    }

}
