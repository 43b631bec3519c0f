/*
 * Reads and writes the replicator's endpoint, lookup-service and SSO admin settings, keeping two
 * copies in step: the properties file behind appConfig and the in-memory runtimeConfig. Writers
 * reload appConfig, set keys, save, and push matching values into runtimeConfig; endpoint writes
 * also call lwdproxySynchronizer.sync, and updateEndpoints additionally reconfigures traffic
 * isolation. getEndpoints returns both views together, the file as read from disk and the running
 * configuration. Tunneling enable and disable rewrite only the public addresses and ports through
 * updateEndpointSettings, then record or clear the tunnel endpoint.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.replicator.api.config.EndpointConfiguration;
import com.vmware.h4.replicator.api.config.EndpointsInfo;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.h4dm.DataMoverCertProvider;
import com.vmware.h4.replicator.h4dm.model.DmEndpoints;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.lwdproxy.LwdproxySynchronizer;
import com.vmware.http.UriHelper;
import com.vmware.spring.config.AppConfig;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigService extends BaseConfigService {
    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    /**
     * Passed to runtimeConfig.updateLwdSettings and incremented on every updateEndpointSettings
     * call; it lives only in this instance, starts at 1 and is never persisted, and it is only
     * changed inside synchronized methods.
     */
    private long lwdSettingsVersion = 1;

    /**
     * Property keys shared by the write path in updateEndpointSettings and the direct file read in
     * getEndpoints; renaming one side breaks the round trip between them.
     */
    private static final String LWD_IP_ADDRESS_PROPERTY = "lwd.ip.address";
    private static final String LWD_PORT_PROPERTY = "lwd.endpoint.port";
    private static final String NFC_IP_ADDRESS_PROPERTY = "nfc.ip.address";
    private static final String LWD_PUBLIC_ADDRESS_PROPERTY = "lwd.public.address";
    private static final String LWD_PUBLIC_PORT_PROPERTY = "lwd.public.port";
    private static final String H4DM_IP_ADDRESS_PROPERTY = "h4dm.address";
    private static final String H4DM_PORT_PROPERTY = "h4dm.port";
    private static final String H4DM_PUBLIC_ADDRESS_PROPERTY = "h4dm.public.address";
    private static final String H4DM_PUBLIC_PORT_PROPERTY = "h4dm.public.port";
    /**
     * Public so other code can read the same SSO keys; the password value is stored encrypted by
     * secretKeeper, never in plain form.
     */
    public static final String SSO_USERNAME_PROPERTY = "sso.user";
    public static final String SSO_PASSWORD_PROPERTY = "sso.pass";

    protected final RuntimeConfig runtimeConfig;
    protected final HbrTrafficIsolationConfigurer hbrTrafficIsolationConfigurer;
    protected final LwdSettingsProvider lwdSettingsProvider;
    protected final LwdproxySynchronizer lwdproxySynchronizer;
    protected final SecretKeeper secretKeeper;
    protected final DataMoverCertProvider certProvider;

    /**
     * Injected from h4dm.secret, which Spring resolves to an empty string when the property is
     * absent; getH4dmInfo hands it out unchanged.
     */
    private final String dataMoverSecret;

    public ConfigService(AppConfig appConfig,
            AppliancePasswordHelper passwordHelper,
            @Qualifier("secureHashUtil") HashUtil hashUtil,
            SimpleContext ctx,
            RuntimeConfig runtimeConfig,
            HbrTrafficIsolationConfigurer hbrTrafficIsolationConfigurer,
            CertificateRetriever certRetriever,
            LwdSettingsProvider lwdSettingsProvider,
            LwdproxySynchronizer lwdproxySynchronizer,
            SecretKeeper secretKeeper,
            DataMoverCertProvider certProvider,
            @Value("${h4dm.secret:}") String secret) {
        super(runtimeConfig, appConfig, passwordHelper, hashUtil, certRetriever, ctx);
        this.runtimeConfig = runtimeConfig;
        this.hbrTrafficIsolationConfigurer = hbrTrafficIsolationConfigurer;
        this.lwdSettingsProvider = lwdSettingsProvider;
        this.lwdproxySynchronizer = lwdproxySynchronizer;
        this.secretKeeper = secretKeeper;
        this.certProvider = certProvider;
        this.dataMoverSecret = secret;
    }

    /**
     * Without an lsGateway in runtimeConfig the lookup-service values come from a fresh read of
     * the config file, otherwise from the gateway. Blank and missing values both come back as
     * null, so callers test only for null.
     */
    public ConfigResponse getConfig() {
        final String lsUrl;
        final String lsThumbprint;

        if (runtimeConfig.lsGateway() == null) {
            // force re-read from config file.
            appConfig.load();

            lsUrl = (String) appConfig.getProperty("ls.url");
            lsThumbprint = (String) appConfig.getProperty("ls.thumbprint");
        } else {
            lsUrl = runtimeConfig.lsGateway().getLsUrl();
            lsThumbprint = runtimeConfig.lsGateway().getLsThumbprint();
        }

        return new ConfigResponse(
                runtimeConfig.instanceUuid(),
                StringUtils.isBlank(lsUrl) ? null : lsUrl,
                StringUtils.isBlank(lsThumbprint) ? null : lsThumbprint
        );
    }

    /**
     * Rejects a blank url before the base class does any work, reporting the field name and the
     * rejected value.
     */
    @Override
    public ConfigureLsResponse setLookupServiceSso(ConfigureLsRequest request) {
        if (StringUtils.isBlank(request.url)) {
            throw new BadUserInput("url", request.url);
        }

        return super.setLookupServiceSso(request);
    }

    /**
     * runtimeConfig is updated first, then the file is reloaded, so the save writes the current
     * file contents with just these two keys changed.
     */
    public void storeSsoAdminCredentials(SsoCredentials ssoCredentials) {
        runtimeConfig.updateSsoAdminCredentials(ssoCredentials);
        appConfig.load();
        appConfig.setProperty(SSO_USERNAME_PROPERTY, ssoCredentials.ssoUser);
        appConfig.setProperty(SSO_PASSWORD_PROPERTY, secretKeeper.encrypt(ssoCredentials.ssoPassword));
        appConfig.save();
    }

    /**
     * Clears by writing empty strings rather than removing the keys, so the keys stay present in
     * the saved file.
     */
    public void clearSsoAdminCredentials() {
        runtimeConfig.updateSsoAdminCredentials(null);
        appConfig.load();
        appConfig.setProperty(SSO_USERNAME_PROPERTY, "");
        appConfig.setProperty(SSO_PASSWORD_PROPERTY, "");
        appConfig.save();
    }

    /**
     * Same as updateEndpointSettings plus traffic-isolation reconfiguration afterwards; the
     * tunneling methods call only updateEndpointSettings and so skip that step.
     */
    public synchronized EndpointsInfo updateEndpoints(EndpointConfiguration cfg) {
        EndpointsInfo info = updateEndpointSettings(cfg);
        hbrTrafficIsolationConfigurer.configureHbrTrafficIsolation();
        return info;
    }

    /**
     * Blank addresses are stored as "", ports go through port2str; a blank management port falls
     * back to DEFAULT_MGMT_PORT in the file. Only the lwd and h4dm public addresses are trimmed.
     * Returns getEndpoints, which re-reads the file just saved.
     */
    public synchronized EndpointsInfo updateEndpointSettings(EndpointConfiguration cfg) {
        appConfig.load();

        final String mgmtAddress = StringUtils.isBlank(cfg.mgmtAddress) ? "" : cfg.mgmtAddress;
        appConfig.setProperty("https.endpoint.address", mgmtAddress);
        runtimeConfig.updateMgmtAddress(mgmtAddress);

        final String mgmtPort = port2str(cfg.mgmtPort);
        appConfig.setProperty("https.endpoint.port",
                StringUtils.isBlank(mgmtPort) ? RuntimeConfig.DEFAULT_MGMT_PORT.toString() : mgmtPort);
        runtimeConfig.updateMgmtPort(cfg.mgmtPort, RuntimeConfig.DEFAULT_MGMT_PORT);

        final String mgmtPublicAddress = StringUtils.isBlank( cfg.mgmtPublicAddress ) ? "" : cfg.mgmtPublicAddress;
        appConfig.setProperty("https.public.address", mgmtPublicAddress);
        runtimeConfig.updateMgmtPublicAddress(mgmtPublicAddress);

        final String mgmtPublicPort = port2str(cfg.mgmtPublicPort);
        appConfig.setProperty("https.public.port", mgmtPublicPort);
        runtimeConfig.updateMgmtPublicPort(cfg.mgmtPublicPort);

        final String nfcAddress = StringUtils.isBlank(cfg.nfcAddress) ? "" : cfg.nfcAddress;
        appConfig.setProperty(NFC_IP_ADDRESS_PROPERTY, nfcAddress);
        // The file gets the normalized nfcAddress while runtimeConfig receives the raw
        // cfg.nfcAddress, so a null input reaches runtimeConfig as null rather than "".
        runtimeConfig.updateNfcIpAddress(cfg.nfcAddress);
        
        final String lwdAddress = StringUtils.isBlank(cfg.lwdAddress) ? "" : cfg.lwdAddress;
        appConfig.setProperty(LWD_IP_ADDRESS_PROPERTY, lwdAddress);
        runtimeConfig.updateLwdIpAddress(lwdAddress);

        final String lwdPublicAddress = StringUtils.isBlank(cfg.lwdPublicAddress) ? "" : cfg.lwdPublicAddress.trim();
        appConfig.setProperty(LWD_PUBLIC_ADDRESS_PROPERTY, lwdPublicAddress);

        final String lwdPublicPort = port2str(cfg.lwdPublicPort);
        appConfig.setProperty(LWD_PUBLIC_PORT_PROPERTY, lwdPublicPort);

        final String h4dmAddress = StringUtils.isBlank(cfg.h4dmAddress) ? "" : cfg.h4dmAddress;
        appConfig.setProperty(H4DM_IP_ADDRESS_PROPERTY, h4dmAddress);

        final String h4dmPort = port2str(cfg.h4dmPort);
        appConfig.setProperty(H4DM_PORT_PROPERTY, h4dmPort);

        final String h4dmPublicAddress = StringUtils.isBlank(cfg.h4dmPublicAddress) ? "" : cfg.h4dmPublicAddress.trim();
        appConfig.setProperty(H4DM_PUBLIC_ADDRESS_PROPERTY, h4dmPublicAddress);

        final String h4dmPublicPort = port2str(cfg.h4dmPublicPort);
        appConfig.setProperty(H4DM_PUBLIC_PORT_PROPERTY, h4dmPublicPort);

        // h4dm ports are converted back from their string form: a blank string becomes null,
        // otherwise the parsed Integer.
        runtimeConfig.updateH4dmSettings(
                h4dmAddress,
                StringUtils.isBlank(h4dmPort) ? null : Integer.parseInt(h4dmPort),
                h4dmPublicAddress,
                StringUtils.isBlank(h4dmPublicPort) ? null : Integer.parseInt(h4dmPublicPort)
        );

        // Post-increment passes the current version and then bumps it, so the first call sends 1
        // and the next sends 2.
        runtimeConfig.updateLwdSettings(lwdSettingsVersion++, lwdPublicAddress, cfg.lwdPublicPort, -1);

        appConfig.save();
        lwdproxySynchronizer.sync();

        return getEndpoints();
    }

    /**
     * Builds the running view from runtimeConfig; the lwd port is always the fixed
     * SECURE_LWD_PROXY_PORT, whatever the file holds, and a blank NFC address becomes null.
     */
    protected EndpointConfiguration getEndpointConfig() {
        LwdSettings lwdSettings = runtimeConfig.lwdSettings();
        DmEndpoints h4dmEndpoints = runtimeConfig.h4dmEndpoints();

        return new EndpointConfiguration(
                runtimeConfig.getMgmtAddress(),
                runtimeConfig.getMgmtPort(),
                runtimeConfig.getMgmtPublicAddress(),
                runtimeConfig.getMgmtPublicPort(),
                blank2null(runtimeConfig.nfcIpAddress()),
                runtimeConfig.lwdIpAddress(),
                LwdSettingsProvider.SECURE_LWD_PROXY_PORT, // fixed lwd port
                lwdSettings.address,
                lwdSettings.securePort,
                h4dmEndpoints.address,
                h4dmEndpoints.port,
                h4dmEndpoints.publicAddress,
                h4dmEndpoints.publicPort
        );
    }

    /**
     * Reads the file directly with java.util.Properties to report what is on disk. If there is no
     * file or it cannot be read, the failure is only logged and every field stays null. Each port
     * parse swallows errors: a missing key gives parseInt(null), which throws and leaves null, as
     * does a non-numeric value such as "abc".
     */
    public synchronized EndpointsInfo getEndpoints() {
        final Properties props = new Properties();

        if (appConfig.configFile != null) {
            try (InputStream is = new FileInputStream(appConfig.configFile)) {
                 props.load(is);
            }
            catch (IOException e) {
                log.warn("Unable to read configuration file", e);
            }
        }

        final String mgmtAddress = blank2null(props.getProperty("https.endpoint.address"));

        Integer mgmtPort = null;
        try {
            mgmtPort = Integer.parseInt(props.getProperty("https.endpoint.port"));
        } catch (Exception ignored) {}

        final String mgmtPublicAddress = blank2null(props.getProperty("https.public.address"));

        Integer mgmtPublicPort = null;
        try {
            mgmtPublicPort = Integer.parseInt(props.getProperty("https.public.port"));
        } catch (Exception ignored) {}

        final String nfcAddress = blank2null(props.getProperty(NFC_IP_ADDRESS_PROPERTY, null));
        final String lwdAddress = blank2null(props.getProperty(LWD_IP_ADDRESS_PROPERTY, null));

        Integer lwdPort = null;
        try {
            lwdPort = Integer.parseInt(props.getProperty(LWD_PORT_PROPERTY));
        } catch (Exception ignored) {}

        final String lwdPublicAddress = blank2null(props.getProperty(LWD_PUBLIC_ADDRESS_PROPERTY, null));
        Integer lwdPublicPort = null;
        try {
            lwdPublicPort = Integer.parseInt(props.getProperty(LWD_PUBLIC_PORT_PROPERTY));
        } catch (Exception ignored) {}

        final String h4dmAddress = blank2null(props.getProperty(H4DM_IP_ADDRESS_PROPERTY, null));
        Integer h4dmPort = null;
        try {
            h4dmPort = Integer.parseInt(props.getProperty(H4DM_PORT_PROPERTY));
        } catch (Exception ignored) {}

        final String h4dmPublicAddress = blank2null(props.getProperty(H4DM_PUBLIC_ADDRESS_PROPERTY, null));
        Integer h4dmPublicPort = null;
        try {
            h4dmPublicPort = Integer.parseInt(props.getProperty(H4DM_PUBLIC_PORT_PROPERTY));
        } catch (Exception ignored) {}

        EndpointConfiguration configured = new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                nfcAddress,
                lwdAddress,
                lwdPort,
                lwdPublicAddress,
                lwdPublicPort,
                h4dmAddress,
                h4dmPort,
                h4dmPublicAddress,
                h4dmPublicPort
        );

        return new EndpointsInfo(configured, getEndpointConfig());
    }

    /**
     * Starts from the file-configured endpoints and replaces the management, lwd and h4dm public
     * addresses with server names derived from the instance UUID, all sharing tunnelPort; e.g.
     * tunnelPort 8443 sets all three public ports to 8443. tunnelAddress itself is kept only
     * through saveTunnelEndpoint.
     */
    public LwdSettings enableTunneling(String tunnelAddress, int tunnelPort) {
        // set tunneled addresses
        final EndpointConfiguration cfg = getEndpoints().configured
                .withPublicAddress(TunnelUtil.mkServerName(runtimeConfig.instanceUuid()))
                .withPublicPort(tunnelPort)
                .withPublicLwdAddress(TunnelUtil.mkLwdproxyServerName(runtimeConfig.instanceUuid()))
                .withPublicLwdPort(tunnelPort)
                .withPublicH4dmAddress(TunnelUtil.mkH4dmServerName(runtimeConfig.instanceUuid()))
                .withPublicH4dmPort(tunnelPort);

        updateEndpointSettings(cfg);

        saveTunnelEndpoint(UriHelper.mkUri(tunnelAddress, tunnelPort));

        return lwdSettingsProvider.getLwdSettings();
    }

    /**
     * Public endpoints are cleared only when the management public address equals the tunnel
     * server name, compared case-insensitively, so user-set public addresses are left alone; the
     * saved tunnel endpoint is cleared in every case.
     */
    public LwdSettings disableTunneling() {
        final String tunneledAddress = TunnelUtil.mkServerName(runtimeConfig.instanceUuid());
        EndpointConfiguration cfg = getEndpoints().configured;

        // if tunneled and properly set:
        if (tunneledAddress.equalsIgnoreCase(cfg.mgmtPublicAddress)) {

            // clear tunneled addresses
            cfg = cfg.withPublicAddress(null).withPublicPort(null)
                    .withPublicLwdAddress(null).withPublicLwdPort(null)
                    .withPublicH4dmAddress(null).withPublicH4dmPort(null);

            updateEndpointSettings(cfg);
        }

        saveTunnelEndpoint(null);

        return lwdSettingsProvider.getLwdSettings();
    }

    public IsConfiguredResponse isConfigured() {
        return new IsConfiguredResponse(isLsConfigured());
    }

    /**
     * The SNI name is built from the instance UUID with a "dm-" prefix, and the URI from the h4dm
     * address and port in runtimeConfig, which must hold a non-null port for intValue to succeed.
     */
    public H4dmInfo getH4dmInfo() {
        String sni = String.format("dm-%s.tunnel.example", runtimeConfig.instanceUuid());
        DmEndpoints dmEndpoints = runtimeConfig.h4dmEndpoints();
        URI uri = UriHelper.mkUri(dmEndpoints.address, dmEndpoints.port.intValue());
        return new H4dmInfo(sni, uri.toString(), this.certProvider.getCert(), this.dataMoverSecret);
    }
}
