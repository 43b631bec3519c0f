/*
 * Configures Tomcat HTTPS connectors from keystore, port, TLS and header-size settings. One flag
 * picks one of two setups: the main port, which asks clients for certificates, or the API port,
 * which does not. connector() and apiConnector() each build a new NIO connector with one of these
 * setups.
 */
package com.vmware.h4.common.config;

import com.vmware.spring.security.LenientTrustManager;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.util.StringUtils;

public class H4ConnectorCustomizer implements
    TomcatConnectorCustomizer {

  protected final String keystoreLocation;
  protected final String keystorePassword;
  protected final String keyAlias;
  protected final String keyPassword;
  protected final int port;
  protected final int apiPort;
  protected final String protocols;
  protected final String ciphers;
  protected final int maxHttpHeaderSize;

  public H4ConnectorCustomizer(
      String keystoreLocation,
      String keystorePassword,
      String keyAlias,
      String keyPassword,
      int port,
      int apiPort,
      String protocols,
      String ciphers,
      int maxHttpHeaderSize) {
    this.keystoreLocation = keystoreLocation;
    this.keystorePassword = keystorePassword;
    this.keyAlias = keyAlias;
    this.keyPassword = keyPassword;
    this.port = port;
    this.apiPort = apiPort;
    this.protocols = protocols;
    this.ciphers = ciphers;
    this.maxHttpHeaderSize = maxHttpHeaderSize;
  }

  /**
   * This is Spring Boot's customizer hook, and it always applies the client-certificate setup.
   */
  public void customize(Connector connector) {
    customize(connector, true);
  }

  public void customize(Connector connector, boolean wantClientCert) {
    connector.setScheme("https");
    connector.setSecure(true);
    connector.setPort(wantClientCert ? port : apiPort);
    // A null or blank protocol list falls back to TLS 1.2 and 1.3; blank ciphers leave Tomcat's
    // default in place.
    String protocols = StringUtils.hasText(this.protocols)
        ? this.protocols
        : "TLSv1.2,TLSv1.3";
    connector.setAttribute("sslEnabledProtocols", protocols);
    if (StringUtils.hasText(ciphers)) {
      connector.setAttribute("ciphers", ciphers);
    }

    // The custom trust manager is set only on the client-certificate connector.
    if (wantClientCert) {
      connector.setProperty(
          "trustManagerClassName",
          LenientTrustManager.class.getCanonicalName());
    }

    // The cast needs the connector to use the NIO HTTP/1.1 protocol, which both factory methods
    // below supply.
    final Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
    protocol.setSSLEnabled(true);
    if (wantClientCert) {
      // With want, Tomcat asks the client for a certificate but still accepts the connection
      // without one.
      protocol.setClientAuth("want");
    } else {
      protocol.setClientAuth("false");
    }
    // A relative keystore path is resolved against the process working directory.
    protocol.setKeystoreFile(new File(keystoreLocation).getAbsolutePath());
    protocol.setKeyAlias(keyAlias);
    protocol.setKeystorePass(keystorePassword);
    protocol.setKeyPass(keyPassword);
    protocol.setMaxHttpHeaderSize(maxHttpHeaderSize);
  }

  public Connector connector() {
    Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
    customize(connector, true);
    return connector;
  }

  public Connector apiConnector() {
    Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
    customize(connector, false);
    return connector;
  }
}
