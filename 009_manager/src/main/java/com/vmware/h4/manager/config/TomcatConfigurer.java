/*
 * Builds the embedded Tomcat factory. The primary connector listens on http.endpoint.port, default
 * 8084. Two extra connectors come from H4ConnectorCustomizer, which receives the keystore, the
 * https and api ports, the protocol and cipher lists and the header size limit. The four keystore
 * properties have no defaults, so startup fails if any is unset, while a blank protocols or
 * ciphers value is passed through as an empty string. A HeadersServletRequestHook is also
 * registered as a bean.
 */
package com.vmware.h4.manager.config;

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

	@Value("${keystore.location}")
	protected String keystoreLocation;
	@Value("${keystore.password}")
	protected String keystorePassword;
	@Value("${keystore.alias}")
	protected String keyAlias;
	@Value("${keystore.keypassword}")
	protected String keyPassword;

	@Value("${http.endpoint.port:8084}")
	protected int httpPort;
	@Value("${https.endpoint.port:8044}")
	protected int httpsPort;
	@Value("${api.port:8441}")
	protected int apiPort;

	@Value("${https.endpoint.protocols:}")
	protected String protocols;
	@Value("${https.endpoint.ciphers:}")
	protected String ciphers;
	@Value("${http.max-http-header-size:8192}")
	protected int maxHttpHeaderSize;

	@Bean
	public ServletWebServerFactory servletContainer() {
		TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory(httpPort);

		final H4ConnectorCustomizer connectorCustomizer = new H4ConnectorCustomizer(
		  keystoreLocation, keystorePassword, keyAlias, keyPassword, httpsPort, apiPort,
		  protocols, ciphers, maxHttpHeaderSize
		);
		// Both connectors come from one customizer, so they share the same keystore and TLS
		// settings and differ only in port, httpsPort for one and apiPort for the other.
		tomcat.addAdditionalTomcatConnectors(new Connector[]{connectorCustomizer.connector(), connectorCustomizer.apiConnector()});
		return tomcat;
	}

	@Bean
	public HeadersServletRequestHook mdcServletRequestHook() {
		return new HeadersServletRequestHook();
	}
}
