/*
 * Builds the embedded Tomcat server. Its default connector listens on the plain HTTP port, and the
 * two connectors returned by H4ConnectorCustomizer are added to it, built from the keystore
 * settings, the HTTPS and API ports, and the protocol, cipher and header-size properties. It also
 * registers a HeadersServletRequestHook bean.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.config.H4ConnectorCustomizer;
import com.vmware.h4.common.servlet.HeadersServletRequestHook;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatConfigurer {

    /**
     * None of the four keystore properties has a default, so startup fails when any of them is
     * missing.
     */
    @Value("${keystore.location}")
    protected String keystoreLocation;

    @Value("${keystore.password}")
    protected String keystorePassword;

    @Value("${keystore.alias}")
    protected String keyAlias;

    @Value("${keystore.keypassword}")
    protected String keyPassword;

    @Value("${http.endpoint.port:8083}")
    protected int httpPort;

    @Value("${https.endpoint.port:8043}")
    protected int httpsPort;

    @Value("${api.port:8440}")
    protected int apiPort;

    /**
     * Empty by default; the empty string is passed to H4ConnectorCustomizer as it is.
     */
    @Value("${https.endpoint.protocols:}")
    protected String protocols;

    @Value("${https.endpoint.ciphers:}")
    protected String ciphers;

    @Value("${http.max-http-header-size:8192}")
    protected int maxHttpHeaderSize;

    @Bean
    public ServletWebServerFactory servletContainer() {
        // The port given to the factory, 8083 by default, belongs to Tomcat's default connector.
        // The HTTPS (8043) and API (8440) ports are used only by the added connectors.
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory(httpPort);

        H4ConnectorCustomizer connectorCustomizer =  new H4ConnectorCustomizer(
                keystoreLocation, keystorePassword, keyAlias, keyPassword, httpsPort, apiPort,
                protocols, ciphers, maxHttpHeaderSize);

        tomcat.addAdditionalTomcatConnectors(new Connector[]{connectorCustomizer.connector(), connectorCustomizer.apiConnector()});
        return tomcat;
    }

    @Bean
    public HeadersServletRequestHook mdcServletRequestHook() {
        return new HeadersServletRequestHook();
    }
}
