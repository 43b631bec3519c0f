/*
 * Reads and writes the management and tunnel endpoint settings and keeps two views of them in
 * step: the properties saved in the appliance config file and the live values in RuntimeConfig.
 * getEndpoints returns both side by side: the configured values parsed from the file and the
 * effective values from RuntimeConfig. updateEndpoints writes each field to both places, saves the
 * file and then re-reads it through getEndpoints. Both endpoint methods are synchronized on the
 * service, so an update and a read never interleave. getConfig reports the lookup service URL and
 * thumbprint, taking the runtime gateway over the file when one exists.
 */
package com.vmware.h4.tunnel.service;

import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.tunnel.config.RuntimeConfig;
import com.vmware.spring.config.AppConfig;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.tnexus.client.model.config.EndpointsInfo;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigService extends BaseConfigService {

    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    /**
     * Tunnel keys shared by getEndpoints and updateEndpoints; the management keys appear inline as
     * https.* literals.
     */
    private static final String TUNNEL_ADDRESS_PROPERTY = "tunnel.endpoint.address";
    private static final String TUNNEL_PORT_PROPERTY = "tunnel.endpoint.port";
    private static final String TUNNEL_PUBLIC_ADDRESS_PROPERTY = "tunnel.public.address";
    private static final String TUNNEL_PUBLIC_PORT_PROPERTY = "tunnel.public.port";

    /**
     * Kept here with its tunnel type for the tunnel-specific calls below, besides being passed to
     * the base constructor.
     */
    protected RuntimeConfig runtimeConfig;

    public ConfigService(@Autowired AppConfig appConfig,
                         @Autowired AppliancePasswordHelper passwordHelper,
                         @Autowired HashUtil hashUtil,
                         @Autowired RuntimeConfig runtimeConfig,
                         CertificateRetriever certRetriever,
                         SimpleContext ctx) {
        super(runtimeConfig, appConfig, passwordHelper, hashUtil, certRetriever, ctx);
        this.runtimeConfig = runtimeConfig;
    }

    public ConfigResponse getConfig() {
        String lsUrl, thumbprint;
        // With no lookup service gateway, the config file is reloaded first so the latest saved
        // ls.url and ls.thumbprint are read.
        if (runtimeConfig.lsGateway() == null) {
            appConfig.load();
            lsUrl = (String) appConfig.getProperty("ls.url");
            thumbprint = (String) appConfig.getProperty("ls.thumbprint");
        } else {
            lsUrl = runtimeConfig.lsGateway().getLsUrl();
            thumbprint = runtimeConfig.lsGateway().getLsThumbprint();
        }
        // Blank values become null, e.g. an empty or whitespace-only ls.url gives a null URL in
        // the response.
        return new ConfigResponse(
                runtimeConfig.instanceUuid(),
                StringUtils.isBlank(lsUrl) ? null : lsUrl,
                StringUtils.isBlank(thumbprint) ? null : thumbprint);
    }

    /**
     * The effective values as RuntimeConfig holds them now, in the same field order as the
     * configured view built in getEndpoints.
     */
    protected EndpointConfiguration getEndpointEffectiveConfig() {
        return new EndpointConfiguration(
                runtimeConfig.getMgmtAddress(),
                runtimeConfig.getMgmtPort(),
                runtimeConfig.getMgmtPublicAddress(),
                runtimeConfig.getMgmtPublicPort(),
                runtimeConfig.tunnelAddress(),
                runtimeConfig.tunnelPort(),
                runtimeConfig.tunnelPublicAddress(),
                runtimeConfig.tunnelPublicPort());
    }

    /**
     * Reads the file itself with java.util.Properties rather than through appConfig's loaded
     * state, so the configured view shows what is on disk at the moment of the call.
     */
    public synchronized EndpointsInfo getEndpoints() {
        Properties props = new Properties();
        // With no config file the properties stay empty and every configured field ends up null; a
        // read error is only logged, and parsing goes on with whatever was loaded.
        if (appConfig.configFile != null) {
            try (InputStream is = new FileInputStream(appConfig.configFile)) {
                props.load(is);
            } catch (IOException e) {
                log.warn("Unable to read configuration file", e);
            }
        }

        final String mgmtAddress = blank2null(props.getProperty("https.endpoint.address"));
        Integer mgmtPort = null;
        try {
            // Integer.parseInt throws for a missing key (null) or non-numeric text, and any
            // exception leaves the port null; the text 443 parses to 443, while 44x gives null.
            mgmtPort = Integer.parseInt(props.getProperty("https.endpoint.port"));
        } catch (Exception e) {
            // ignore; leave it null
        }
        final String mgmtPublicAddress = blank2null(props.getProperty("https.public.address"));
        Integer mgmtPublicPort = null;
        try {
            mgmtPublicPort = Integer.parseInt(props.getProperty("https.public.port"));
        } catch (Exception e) {
            // ignore; leave it null
        }
        final String tunnelAddress = blank2null(props.getProperty(TUNNEL_ADDRESS_PROPERTY, null));
        Integer tunnelPort = null;
        try {
            tunnelPort = Integer.parseInt(props.getProperty(TUNNEL_PORT_PROPERTY));
        } catch (Exception e) {
            // ignore; leave it null
        }
        final String tunnelPublicAddress = blank2null(props.getProperty(TUNNEL_PUBLIC_ADDRESS_PROPERTY, null));
        Integer tunnelPublicPort = null;
        try {
            tunnelPublicPort = Integer.parseInt(props.getProperty(TUNNEL_PUBLIC_PORT_PROPERTY));
        } catch (Exception e) {
            // ignore; leave it null
        }
        // Address fields pass through blank2null and ports may be null, so this view can hold
        // nulls wherever the file lacks or garbles a value.
        EndpointConfiguration configured = new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                tunnelAddress,
                tunnelPort,
                tunnelPublicAddress,
                tunnelPublicPort
        );

        // The file view comes first and the runtime view second, so callers can compare what is
        // saved with what is in effect.
        return new EndpointsInfo(configured, getEndpointEffectiveConfig());
    }

    public synchronized EndpointsInfo updateEndpoints(EndpointConfiguration cfg) {
        appConfig.load(); // reload the current configuration before changing it

        // A null or blank address is written to the file as an empty string.
        String mgmtAddress = StringUtils.isBlank(cfg.mgmtAddress) ? "" : cfg.mgmtAddress;
        appConfig.setProperty("https.endpoint.address", mgmtAddress);
        runtimeConfig.updateMgmtAddress(mgmtAddress);

        // Only the management port falls back to DEFAULT_MGMT_PORT when port2str gives blank text;
        // the public and tunnel ports are written exactly as port2str returns them.
        String mgmtPort = port2str(cfg.mgmtPort);
        appConfig.setProperty("https.endpoint.port", StringUtils.isBlank(mgmtPort)
                ? RuntimeConfig.DEFAULT_MGMT_PORT.toString()
                : mgmtPort);
        // RuntimeConfig gets the raw port together with the default and makes its own fallback
        // choice.
        runtimeConfig.updateMgmtPort(cfg.mgmtPort, RuntimeConfig.DEFAULT_MGMT_PORT);

        //mgmt public address

        String mgmtPublicAddress = StringUtils.isBlank(cfg.mgmtPublicAddress) ? "" : cfg.mgmtPublicAddress;
        appConfig.setProperty("https.public.address", mgmtPublicAddress);
        // The management addresses pass the normalized string to RuntimeConfig.
        runtimeConfig.updateMgmtPublicAddress(mgmtPublicAddress);

        String mgmtPublicPort = port2str(cfg.mgmtPublicPort);
        appConfig.setProperty("https.public.port", mgmtPublicPort);
        runtimeConfig.updateMgmtPublicPort(cfg.mgmtPublicPort);

        //tunnel address

        String tunnelAddress = StringUtils.isBlank(cfg.tunnelAddress) ? "" : cfg.tunnelAddress;
        appConfig.setProperty(TUNNEL_ADDRESS_PROPERTY, tunnelAddress);
        // Unlike the management addresses, RuntimeConfig receives the raw cfg.tunnelAddress, which
        // may be null or blank; the tunnel public address below works the same way.
        runtimeConfig.updateTunnelAddress(cfg.tunnelAddress);

        //tunnel port

        String tunnelPort = port2str(cfg.tunnelPort);
        appConfig.setProperty(TUNNEL_PORT_PROPERTY, tunnelPort);
        runtimeConfig.updateTunnelPort(cfg.tunnelPort);

        //tunnel public address

        String tunnelPublicAddress = StringUtils.isBlank(cfg.tunnelPublicAddress) ? "" : cfg.tunnelPublicAddress;
        appConfig.setProperty(TUNNEL_PUBLIC_ADDRESS_PROPERTY, tunnelPublicAddress);
        runtimeConfig.updateTunnelPublicAddress(cfg.tunnelPublicAddress);

        //tunnel public port

        String tunnelPublicPort = port2str(cfg.tunnelPublicPort);
        appConfig.setProperty(TUNNEL_PUBLIC_PORT_PROPERTY, tunnelPublicPort);
        runtimeConfig.updateTunnelPublicPort(cfg.tunnelPublicPort);

        //persist all changes

        appConfig.save();
        // The result re-reads the saved file, so the configured view shows what was persisted, not
        // cfg itself; calling the synchronized getEndpoints here is allowed because Java monitors
        // are reentrant.
        return getEndpoints();
    }

    /**
     * Returns true on every call, whatever settings are stored.
     */
    @Override
    public IsConfiguredResponse isConfigured() {
        return new IsConfiguredResponse(true);
    }
}
