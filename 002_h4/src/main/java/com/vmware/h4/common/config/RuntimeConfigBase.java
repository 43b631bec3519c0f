/*
 * Holds the runtime settings of a service instance: the constructor parses them from startup
 * strings, and callers can then read and replace them. Mutable settings sit in AtomicReference or
 * volatile fields, so a value replaced on one thread is seen whole on another. Endpoint updates go
 * through updateAndGet, so each change applies atomically to the current value. The lookup service
 * gateway is built in the constructor by initLs, which stores null when configuration is missing
 * or fails; updateSsoInfo can later replace it and unconfigureLs clears it. Public management
 * address and port fall back to the local ones when unset, and tunnel endpoints are filled in
 * through the protected initTunnelApiEndpoints.
 */
package com.vmware.h4.common.config;

import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.api.backup.FileServerAuthentication;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelSettings;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.common.util.LocalAddrHelper;
import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.http.UriHelper;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.sso.LsGateway;
import com.vmware.vlsi.client.sso.LsGatewayFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public abstract class RuntimeConfigBase {
    private static final Logger log = LoggerFactory.getLogger(RuntimeConfigBase.class);

    protected final UUID instanceUuid;
    protected final SimpleContext ctx;
    protected final HashUtil hashUtil;
    protected final AtomicReference<LsGateway> lsGateway;
    /**
     * Generated anew for each object, so it tells runs apart, while instanceUuid comes from
     * configuration.
     */
    private final UUID runtimeId = UUID.randomUUID();
    protected final AtomicReference<Endpoint> mgmt;
    protected final AtomicReference<Endpoint> publicMgmt;
    protected final AtomicReference<TelemetrySetup> telemetrySetup;

    /**
     * Starts as an empty list, so a rule string that fails to parse in the constructor leaves no
     * rules rather than null.
     */
    protected volatile List<SourceIpAuthorizer.Rule> adminAllowFrom = Collections.emptyList();
    protected volatile URI tunnelEndpoint = null;
    /**
     * The default has an empty tunnel list, which keeps isTunnelingEnabled false and lets the
     * tunnel getters read the list without a null check.
     */
    protected volatile TunnelSettings tunnelSettings = new TunnelSettings(null, null, Collections.emptyList());
    protected final AtomicReference<BackupScheduleSpec> backupScheduleSpec;


    /**
     * Empty-string checks on the backup run times and authentication need those arguments
     * non-null. Retention and interval go through Integer.parseInt, so a blank or non-numeric
     * value there makes construction throw. Ports use str2int and simply become null.
     */
    protected RuntimeConfigBase(String instanceUuidStr, SimpleContext ctx, HashUtil hashUtil,
                                String lsUrl, String lsThumbprint, String lsVer,
                                String mgmtAddress, String mgmtPort,
                                String mgmtPublicAddress, String mgmtPublicPort,
                                String tunnelEndpoint,
                                String adminAllowFrom,
                                String telemetryEnabled,
                                String telemetryEnvironment,
                                String fileServerUrl,
                                String fileServerUsername,
                                String fileServerPassword,
                                String fileServerAuthentication,
                                String fileServerRetention,
                                String backupScheduleIntervalInMinutes,
                                String backupPassword,
                                String backupScheduleStartRunTime,
                                String backupScheduleLastRunTime) {
        // UUID.fromString throws on malformed input, so an invalid instance id stops construction
        // here.
        this.instanceUuid = UUID.fromString(instanceUuidStr);
        this.ctx = ctx;
        this.hashUtil = hashUtil;

        if (StringUtils.isNotBlank(tunnelEndpoint)) {
            this.tunnelEndpoint = UriHelper.mkUri(tunnelEndpoint);
        }

        // Runs before the management endpoints are built; a parse failure only logs and keeps the
        // empty default.
        setAdminAllowFrom(adminAllowFrom);
        // A blank address is replaced by the local IP address, so the local endpoint always has an
        // address; an unparsable port becomes null.
        this.mgmt = new AtomicReference<>(new Endpoint(mkIpAddress(mgmtAddress), str2int(mgmtPort)));
        this.publicMgmt = new AtomicReference<>(
                new Endpoint(StringUtils.isBlank(mgmtPublicAddress) ? null : mgmtPublicAddress,
                        str2int(mgmtPublicPort)));
        // Must follow the assignments of ctx and hashUtil, which initLs passes to initSsoInfo.
        this.lsGateway = new AtomicReference<>(initLs(lsUrl, lsThumbprint, lsVer));
        this.telemetrySetup = new AtomicReference<>(
                new TelemetrySetup(Boolean.parseBoolean(telemetryEnabled), telemetryEnvironment));
        // An empty string means no recorded time and maps to null; any other text must parse as a
        // long.
        Long backupStartRunTime = backupScheduleStartRunTime.isEmpty()? null : Long.parseLong(backupScheduleStartRunTime);
        Long backupLastRunTime = backupScheduleLastRunTime.isEmpty()? null : Long.parseLong(backupScheduleLastRunTime);

        this.backupScheduleSpec = new AtomicReference<>(
                new BackupScheduleSpec(
                        fileServerUrl,
                        fileServerUsername,
                        fileServerPassword,
                        fileServerAuthentication.isEmpty()? null : FileServerAuthentication.valueOf(fileServerAuthentication),
                        Integer.parseInt(fileServerRetention),
                        Integer.parseInt(backupScheduleIntervalInMinutes),
                        backupPassword,
                        backupStartRunTime,
                        backupLastRunTime));

        // The getters used in these log lines depend on mgmt and publicMgmt, which are assigned
        // above.
        log.info("RuntimeConfiguration: Instance UUID: {}. Runtime UUID: {}", instanceUuid, runtimeId);
        log.info("RuntimeConfiguration: LS: {} (ver {}) ({})", lsUrl, lsVer, lsThumbprint);
        log.info("Management endpoint to be advertised to components on the local site: {} {}", getMgmtAddress(),
                getMgmtPort());
        log.info("Management endpoint to be advertised to components on remote sites: {} {}", getMgmtPublicAddress(),
                getMgmtPublicPort());
    }

    /**
     * Only endpoints whose URL is non-blank are kept. If both URLs are blank, the current
     * tunnelSettings stay as they are and are not reset. For example, a blank tunnelUrl with
     * tunnelUrl2 set gives a one-element list, so isSingleTunnel is true and tunnelUrl returns the
     * second URL.
     */
    protected void initTunnelApiEndpoints(String tunnelTcpBalancerAddress, String tunnelTcpBalancerPort,
                                          String tunnelId, String tunnelUrl, String tunnelCertificate,
                                          String tunnelId2, String tunnelUrl2, String tunnelCertificate2) {
        List<TunnelApiEndpoint> tunnelApiEndpoints = new ArrayList<>();
        if (StringUtils.isNotBlank(tunnelUrl)) {
            tunnelApiEndpoints.add(new TunnelApiEndpoint(tunnelId, tunnelUrl, tunnelCertificate));
        }
        if (StringUtils.isNotBlank(tunnelUrl2)) {
            tunnelApiEndpoints.add(new TunnelApiEndpoint(tunnelId2, tunnelUrl2, tunnelCertificate2));
        }
        if (!tunnelApiEndpoints.isEmpty()) {
            // Blank balancer fields become null, and a non-numeric balancer port also becomes null
            // through str2int.
            tunnelSettings = new TunnelSettings(
                    StringUtils.isBlank(tunnelTcpBalancerAddress) ? null : tunnelTcpBalancerAddress,
                    StringUtils.isBlank(tunnelTcpBalancerPort) ? null : str2int(tunnelTcpBalancerPort),
                    Collections.unmodifiableList(tunnelApiEndpoints));
        }
    }

    /**
     * Returns null when any of the three values is blank or when initSsoInfo throws, so
     * construction never fails on lookup service problems and ssoInfo then returns null.
     */
    protected LsGateway initLs(String lsUrl, String lsThumbprint, String lsVer) {
        if (StringUtils.isBlank(lsThumbprint) || StringUtils.isBlank(lsUrl) || StringUtils.isBlank(lsVer)) {
            log.warn("LS not configured yet!");
            return null;
        }
        LsGateway lsGateway = new LsGatewayFactory().create(lsUrl, lsThumbprint, lsVer);
        try {
            lsGateway.initSsoInfo(ctx, hashUtil);
            return lsGateway;
        } catch (Exception e) {
            log.warn("Unable to establish lookup service connection", e);
            return null;
        }
    }

    public UUID instanceUuid() {
        return instanceUuid;
    }

    /**
     * Null when no gateway is configured, whether it was never set up, failed to initialise or was
     * cleared by unconfigureLs.
     */
    public SsoInfo ssoInfo() {
        LsGateway ls = lsGateway.get();
        if (ls == null) {
            return null;
        }
        return ls.getSsoInfo();
    }

    public LsGateway lsGateway() {
        return lsGateway.get();
    }

    /**
     * The reference is set only after createLsGateway succeeds; if it throws, the previous gateway
     * stays in place.
     */
    public LsGateway updateSsoInfo(String lsUrl, String lsThumbprint) {
        LsGateway newLsGateway = createLsGateway(lsUrl, lsThumbprint);
        lsGateway.set(newLsGateway);
        return newLsGateway;
    }

    /**
     * Unlike initLs, a failure here is reported by throwing FailedToCreateLookupServiceGateway
     * instead of returning null. This variant passes no version to the factory.
     */
    public LsGateway createLsGateway(String lsUrl, String lsThumbprint) {
        try {
            LsGateway newLsGateway = new LsGatewayFactory().create(lsUrl, lsThumbprint);
            newLsGateway.initSsoInfo(ctx, hashUtil);
            return newLsGateway;
        } catch (Exception e) {
            log.warn("Unable to update sso info", e);
            throw new FailedToCreateLookupServiceGateway();
        }
    }

    public void unconfigureLs() {
        lsGateway.set(null);
    }

    public UUID getRuntimeId() {
        return runtimeId;
    }

    public String getMgmtAddress() {
        return mgmt.get().address;
    }

    public String updateMgmtAddress(String address) {
        // AtomicReference may run the update function more than once under contention, so
        // mkIpAddress can be called repeatedly; a blank address resolves to the local IP.
        return mgmt.updateAndGet(endpoint -> endpoint.withAddress(mkIpAddress(address))).address;
    }

    public Integer getMgmtPort() {
        return mgmt.get().port;
    }

    /**
     * A null, zero or negative port is replaced by defaultPort; for example, updateMgmtPort(0,
     * 8043) stores 8043.
     */
    public Integer updateMgmtPort(Integer port, Integer defaultPort) {
        return mgmt.updateAndGet(
                endpoint -> endpoint.withPort(port != null && port > 0 ? port : defaultPort)
        ).port;
    }

    /**
     * A blank public address means the local management address is advertised to remote sites as
     * well.
     */
    public String getMgmtPublicAddress() {
        String address = publicMgmt.get().address;
        return StringUtils.isBlank(address) ? getMgmtAddress() : address;
    }

    /**
     * A blank address is stored as null so that getMgmtPublicAddress falls back to the local
     * address.
     */
    public String updateMgmtPublicAddress(String address) {
        String publicAddress = StringUtils.isBlank(address) ? null : address;
        return publicMgmt.updateAndGet(endpoint -> endpoint.withAddress(publicAddress)).address;
    }

    /**
     * A null or non-positive stored port falls back to the local port; for example, null with a
     * local port of 8044 returns 8044.
     */
    public Integer getMgmtPublicPort() {
        Integer port = publicMgmt.get().port;
        return port != null && port > 0 ? port : getMgmtPort();
    }

    /**
     * Non-positive or null ports are stored as null, which makes getMgmtPublicPort fall back to
     * the local port.
     */
    public Integer updateMgmtPublicPort(Integer port) {
        return publicMgmt.updateAndGet(
                endpoint -> endpoint.withPort(port != null && port > 0 ? port : null)).port;
    }

    /**
     * A null setup is ignored, so the reference never holds null once it has been set.
     */
    public void setTelemetrySetup(TelemetrySetup newSetup) {
        if (newSetup != null) {
            telemetrySetup.set(newSetup);
        }
    }

    public TelemetrySetup getTelemetrySetup() {
        return telemetrySetup.get();
    }

    public URI getTunnelEndpoint() {
        return tunnelEndpoint;
    }

    public void setTunnelEndpoint(URI tunnelData) {
        this.tunnelEndpoint = tunnelData;
    }

    public List<SourceIpAuthorizer.Rule> getAdminAllowFrom() {
        return adminAllowFrom;
    }

    /**
     * On a parse failure the previous rule list is kept and only a warning is logged.
     */
    public void setAdminAllowFrom(String adminAllowFrom) {
        try {
            this.adminAllowFrom = Collections.unmodifiableList(SourceIpAuthorizer.parseRules(adminAllowFrom));
        } catch (Exception e) {
            log.warn("Unable to parse admin.allow.from rules: " + adminAllowFrom, e);
        }
    }

    /**
     * @return URL to tunnel server IF any
     */
    @Deprecated
    public String tunnelUrl() {
        // Reports only the first tunnel when two are configured.
        return isTunnelingEnabled() ? tunnelSettings.tunnels.get(0).url : null;
    }

    /**
     * @return true if tunnel info is specified
     */
    public boolean isTunnelingEnabled() {
        // Reads the list of whichever TunnelSettings is current and needs it to be non-null, as it
        // is in the default.
        return !tunnelSettings.tunnels.isEmpty();
    }

    /**
     * @return true if tunnel info is specified and there is only one tunnel endpoint
     */
    public boolean isSingleTunnel() {
        return tunnelSettings.tunnels.size() == 1;
    }

    /**
     * @return tunnel server certificate IF any
     */
    @Deprecated
    public String tunnelCertificate() {
        return isTunnelingEnabled() ? tunnelSettings.tunnels.get(0).certificate : null;
    }

    public TunnelSettings tunnelSettings() {
        return tunnelSettings;
    }

    public void tunnelSettings(TunnelSettings settings) {
        this.tunnelSettings = settings;
    }

    public BackupScheduleSpec getBackupScheduleSpec() {
        return backupScheduleSpec.get();
    }

    public void setBackupScheduleSpec(BackupScheduleSpec spec){
        this.backupScheduleSpec.set(spec);
    }

    /* Helpers */
    protected String mkIpAddress(String address) {
        // Used for the local management address, so any non-blank text passes through unchanged.
        if (!StringUtils.isBlank(address)) {
            return address;
        }

        // return default
        return LocalAddrHelper.determineLocalIpAddress().getHostAddress();
    }

    protected String mkHostName(String address) {
        if (!StringUtils.isBlank(address)) {
            return address;
        }

        // Falls back to the local IP address when the host name can't be resolved.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // return default
            return mkIpAddress(null);
        }
    }

    /**
     * Returns null for null, blank or non-numeric text, since Integer.parseInt throws
     * NumberFormatException in each of these cases.
     */
    protected static Integer str2int(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return null;
        }
    }

}
