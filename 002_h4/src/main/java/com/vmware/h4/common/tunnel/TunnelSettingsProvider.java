/*
 * Builds RestSettings for talking to tunnels and stores tunnel configuration. The factories differ
 * in where the URL and trust come from: the default tunnel in runtime config, a registered tunnel
 * looked up by id, or an explicit URL with or without a pinned certificate. All of them pass the
 * same 30000 and 10 values and a NoopHostnameVerifier. The two update methods load AppConfig, set
 * properties, save it and only then push the new TunnelSettings into the runtime config.
 * getTunnelCert, getTunnelEndpoint and forTunnel throw when tunneling is disabled.
 */
package com.vmware.h4.common.tunnel;

import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelSettings;
import com.vmware.h4.common.api.config.TunnelTcpBalancerInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.spring.config.AppConfig;
import com.vmware.util.ClientCertificate;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class TunnelSettingsProvider {
    private static final String TUNNEL_TCP_BALANCER_ADDRESS = "tunnel.tcp.balancer.address";
    private static final String TUNNEL_TCP_BALANCER_PORT = "tunnel.tcp.balancer.port";

    private static final String TUNNEL_ID_PROPERTY = "tunnel.id";
    private static final String TUNNEL_URL_PROPERTY = "tunnel.url";
    private static final String TUNNEL_CERTIFICATE_PROPERTY = "tunnel.certificate";

    /**
     * Only two tunnel slots are stored; this second set of keys holds the second tunnel.
     */
    private static final String TUNNEL_ID_PROPERTY_2 = "tunnel.id.2";
    private static final String TUNNEL_URL_PROPERTY_2 = "tunnel.url.2";
    private static final String TUNNEL_CERTIFICATE_PROPERTY_2 = "tunnel.certificate.2";

    private final RuntimeConfigBase runtimeConfig;
    private final AppConfig appConfig;
    private final ClientCertificate clientCertificate;

    public TunnelSettingsProvider(RuntimeConfigBase runtimeConfig,
            AppConfig appConfig, ClientCertificate clientCertificate) {
        this.runtimeConfig = runtimeConfig;
        this.appConfig = appConfig;
        this.clientCertificate = clientCertificate;
    }

    /**
     * Uses the URL from runtimeConfig.tunnelUrl(), sends the client certificate and pins trust to
     * the configured tunnel certificate. Because it goes through getTunnelCert, it fails when
     * tunneling is disabled.
     */
    public RestSettings tunnelSettings() {
        return new RestSettings(
                URI.create(runtimeConfig.tunnelUrl()),
                30000, 10,
                new NoopHostnameVerifier(),
                clientCertificate,
                new CustomTrustManager(getTunnelCert()), null);
    }

    public RestSettings forTunnel(String tunnelId){
        checkTunneling();

        // Matches the id exactly and throws NotFoundException when no registered tunnel has it. If
        // several endpoints share the id, findAny may pick any one of them.
        TunnelApiEndpoint tunEndpoint = runtimeConfig.tunnelSettings().tunnels.stream()
                .filter(endpoint -> endpoint.id.equals(tunnelId))
                .findAny()
                .orElseThrow(NotFoundException::new);

        return new RestSettings(
                URI.create(tunEndpoint.url),
                30000, 10,
                new NoopHostnameVerifier(),
                clientCertificate,
                new CustomTrustManager(tunEndpoint.certificate), null);
    }

    /**
     * Unlike tunnelSettings() and forTunnel, no client certificate is sent, and there is no
     * tunneling check. Only the server certificate is pinned.
     */
    public RestSettings tunnelSettings(String url, String certificate) {
        return new RestSettings(
                URI.create(url),
                30000, 10,
                new NoopHostnameVerifier(),
                null,
                new CustomTrustManager(certificate), null);
    }

    /**
     * Passes null for both the client certificate and the trust manager, and skips the tunneling
     * check.
     */
    public RestSettings tunnelSettings(String url) {
        return new RestSettings(
                URI.create(url),
                30000, 10,
                new NoopHostnameVerifier(),
                null,
                null, null);
    }

    public String getTunnelCert() {
        checkTunneling();
        return runtimeConfig.tunnelCertificate();
    }

    public Endpoint getTunnelEndpoint() {
        checkTunneling();
        URI tunnelApi = URI.create(runtimeConfig.tunnelUrl());
        return new Endpoint(tunnelApi.getHost(), tunnelApi.getPort());
    }

    public void updateTunnelSettings(TunnelSettings settings) {
        // Loads the stored properties first, so save writes them back together with the updated
        // tunnel keys.
        appConfig.load();

        // Slots default to empty strings. A list with one tunnel blanks the second slot, and an
        // empty list blanks both. With three tunnels, the third is not stored in AppConfig.
        String id1="", addr1="", cert1="", id2="", addr2="", cert2="";
        if (settings.tunnels.size() > 0) {
            id1 = settings.tunnels.get(0).id;
            addr1 = settings.tunnels.get(0).url;
            cert1 = settings.tunnels.get(0).certificate;
        }
        if (settings.tunnels.size() > 1) {
            id2 = settings.tunnels.get(1).id;
            addr2 = settings.tunnels.get(1).url;
            cert2 = settings.tunnels.get(1).certificate;
        }
        // A blank address and a null port are both stored as empty strings.
        String balancerAddress = StringUtils.isBlank(settings.tcpBalancerAddress) ? "" : settings.tcpBalancerAddress;
        String balancerPort = settings.tcpBalancerPort == null ? "" : settings.tcpBalancerPort.toString();

        appConfig.setProperty(TUNNEL_ID_PROPERTY, id1);
        appConfig.setProperty(TUNNEL_URL_PROPERTY, addr1);
        appConfig.setProperty(TUNNEL_CERTIFICATE_PROPERTY, cert1);
        appConfig.setProperty(TUNNEL_ID_PROPERTY_2, id2);
        appConfig.setProperty(TUNNEL_URL_PROPERTY_2, addr2);
        appConfig.setProperty(TUNNEL_CERTIFICATE_PROPERTY_2, cert2);

        appConfig.setProperty(TUNNEL_TCP_BALANCER_ADDRESS, balancerAddress);
        appConfig.setProperty(TUNNEL_TCP_BALANCER_PORT, balancerPort);

        appConfig.save();

        // The runtime config gets the whole settings object, including any tunnels beyond the two
        // that are stored.
        runtimeConfig.tunnelSettings(settings);
    }

    public void configureTunnelTcpBalancer(TunnelTcpBalancerInfo settings) {
        // Keeps the current tunnel list and replaces only the balancer address and port.
        TunnelSettings tunnelSettings = new TunnelSettings(
                settings.address,
                settings.port,
                runtimeConfig.tunnelSettings().tunnels
        );

        appConfig.load();
        // Unlike updateTunnelSettings, the address is written as given, without turning a blank
        // value into an empty string.
        appConfig.setProperty(TUNNEL_TCP_BALANCER_ADDRESS, settings.address);
        appConfig.setProperty(TUNNEL_TCP_BALANCER_PORT, settings.port == null ? "" : settings.port.toString());
        appConfig.save();

        runtimeConfig.tunnelSettings(tunnelSettings);
    }

    /**
     * Throws a plain RuntimeException, not the TunnelNotEnabledException used by
     * TrafficShapingService.
     */
    private void checkTunneling() {
        if (!runtimeConfig.isTunnelingEnabled()) {
            throw new RuntimeException("TunnelSettingsProvider should not be used when tunneling is disabled!");
        }
    }
}
