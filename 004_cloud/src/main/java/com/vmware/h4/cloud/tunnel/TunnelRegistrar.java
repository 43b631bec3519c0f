/*
 * Registers a tunnel service and keeps this instance's registration with the connected tunnels
 * current. register opens three connections in a fixed order. The first uses the root password to
 * register this instance's client certificate. The second uses root credentials to read and update
 * endpoints, and the third connects with the client certificate alone and pushes local routes. The
 * remaining methods change the public endpoint on every tunnel, re-register a new client
 * certificate on every tunnel, remove this instance's certificate from one tunnel, and read one
 * tunnel's effective endpoint.
 */
package com.vmware.h4.cloud.tunnel;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.model.configuration.RegisterTunnelServiceRequest;
import com.vmware.h4.cloud.client.TunnelFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.spring.security.creds.ApplianceCredentialsAuthenticator;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.tnexus.client.model.config.EndpointsInfo;
import com.vmware.util.CertUtil;
import com.vmware.util.ClientCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TunnelRegistrar {
    private static final Logger log = LoggerFactory.getLogger(TunnelRegistrar.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected X509Certificate clientCert;

    @Autowired
    protected ClientCertificate clientCertificate;

    @Autowired
    protected TunnelSettingsProvider tunnelSettingsProvider;

    @Autowired
    protected ResourceFactory<TNexusClient, RestSettings> tunnelFactory;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected RouteManager routeManager;

    public EndpointConfiguration register(RegisterTunnelServiceRequest settings) {
        // Each blank field is rejected with BadUserInput naming that field before any connection
        // is made.
        if (StringUtils.isBlank(settings.url))
            throw new BadUserInput("url", "null");
        if (StringUtils.isBlank(settings.certificate))
            throw new BadUserInput("certificate", "null");
        if (StringUtils.isBlank(settings.rootPassword))
            throw new BadUserInput("rootPassword", "null");

        // Rebuilds the request with only the extracted certificate, so the registration settings
        // below use that form.
        settings = new RegisterTunnelServiceRequest(
                settings.url,
                CertUtil.extractCert(settings.certificate),
                settings.rootPassword
        );

        RestSettings registrationSettings = tunnelSettingsProvider.tunnelSettings(settings.url,
                                                                                  settings.certificate);

        // register ourselves
        final String ourCert;
        try {
            // The certificate's encoded bytes in Base64, sent with the instance uuid as this
            // client's identity.
            ourCert = Base64.getEncoder().encodeToString(clientCert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new GenericServerException();
        }

        // The first two steps use a fresh TunnelFactory; only the last step goes through the
        // injected tunnelFactory.
        try (TNexusClient tunnel = new TunnelFactory().acquire(registrationSettings)) {
            tunnel.registerApiClientAuth(
                    settings.rootPassword,
                    new RegisterClientAuthRequest(
                            runtimeConfig.instanceUuid().toString(), ourCert));
        }

        // check if we are able to reconnect
        registrationSettings = registrationSettings.withAuthenticator(
                new ApplianceCredentialsAuthenticator("root", settings.rootPassword));
        final EndpointConfiguration tunEndpoints;
        try (TNexusClient tunnel = new TunnelFactory().acquire(registrationSettings)) {
            EndpointsInfo endpointsInfo = tunnel.getEndpointConfiguration();
            tunEndpoints = endpointsInfo.effective;
            final EndpointConfiguration configuredEndpoints = endpointsInfo.configured;

            log.debug("We were able to successfully authenticate to the tunneling service at {}, " +
                      "its local tunneling endpoint is {}:{}",
                      settings.url, tunEndpoints.tunnelAddress, tunEndpoints.tunnelPort);

            // A missing tunnel port aborts registration with a RuntimeException; the client
            // certificate stays registered and the public endpoint is not updated.
            if (tunEndpoints.tunnelPort == null) {
                throw new RuntimeException("The tunneling service at " + settings.url
                        + " did not advertise a local tunneling port!");
            }

            // now, tell the tunnel our balancer endpoint
            tunnel.setEndpointConfiguration(configuredEndpoints
                    .withTunnelPublicAddress(runtimeConfig.getApiPublicAddress())
                    .withTunnelPublicPort(runtimeConfig.getApiPublicPort())
            );
        }

        // Drops the root credentials and connects with the client certificate alone, which also
        // shows the certificate registered in the first step is accepted.
        registrationSettings = registrationSettings.withAuthenticator(null).withClientCertificate(clientCertificate);
        try (TNexusClient tunnel = tunnelFactory.acquire(registrationSettings)) {
            log.debug("Tunnel's runtime uuid is {}", tunnel.checkHealth());
            routeManager.resetLocalRoutes(tunnel);
        }

        log.debug("Registered local tunneling service at {}", settings.url);

        // These are the effective endpoints read before the public address and port were changed.
        return tunEndpoints;
    }

    public void updateTunnelPublicEndpoint(String tunnelAddress, Integer tunnelPort) {
        // A tunnel is written only when its configured public address or port differs from the
        // requested ones.
        tunnelConnector.forAll(tunnel -> {
            EndpointsInfo tunEndpoints = tunnel.getEndpointConfiguration();
            if (!tunEndpoints.configured.tunnelPublicAddress.equals(tunnelAddress) ||
                    !tunEndpoints.configured.tunnelPublicPort.equals(tunnelPort)) {
                tunnel.setEndpointConfiguration(tunEndpoints.configured
                        .withTunnelPublicAddress(tunnelAddress)
                        .withTunnelPublicPort(tunnelPort)
                );
            }
            return null;
        });
    }

    /**
     * Does nothing while tunneling is off.
     */
    public void updateApiClient(X509Certificate newCert) {
        if (!runtimeConfig.isTunnelingEnabled()) {
            log.info("No tunnel is registered, skipping re-registration");
            return;
        }

        log.info("Registering the new client cert ..");
        // register ourselves
        final String ourCert;
        try {
            ourCert = Base64.getEncoder().encodeToString(newCert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new GenericServerException();
        }

        RegisterClientAuthRequest request = new RegisterClientAuthRequest(
                runtimeConfig.instanceUuid().toString(), ourCert);

        // forAll hands back one result per tunnel; a failure is only logged below with that
        // tunnel's URL and is never rethrown, so the other tunnels still get the new certificate.
        List<TunnelConnector.Result<Void>> results = tunnelConnector.forAll(tunnel -> {
            tunnel.updateApiClientAuth(request);
            return null;
        });

        for (TunnelConnector.Result<Void> result : results) {
            if (result.error != null) {
                log.warn("Failed to update the tunnel {} with our new cert.", result.endpoint.url, result.error);
            }
        }
    }

    /**
     * Never throws; every failure is only logged, with its stack trace.
     */
    public void unregister(String tunnelId) {
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            tunnel.removeApiClientCert();
        } catch (NotAuthenticatedException e) {
            log.warn("Got 'Not authenticated' while removing client cert from the tunnel.", e);
        } catch (Exception e) {
            log.warn("Couldn't unregister ourself from tunnel {}", tunnelId, e);
        }
    }

    /**
     * Returns the effective configuration rather than the configured one and closes the client
     * after reading; exceptions reach the caller.
     */
    public EndpointConfiguration getEffectiveTunnelEndpoint(String tunnelId) {
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            return tunnel.getEndpointConfiguration().effective;
        }
    }
}
