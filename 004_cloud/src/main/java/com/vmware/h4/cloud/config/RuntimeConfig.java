/*
 * Holds this node's runtime settings. It is built once by Spring from properties, most of them
 * optional strings with defaults. The shared management, lookup-service, tunnel, telemetry and
 * backup values go to MgmtRuntimeConfigBase. This class parses and keeps the vCD connection
 * details, PVDC filter, data-engine choice, feature flags, license and H4dm connection info.
 * Mutable fields are volatile or atomic, so setters called on one thread are visible to readers on
 * others. The local client certificate is injected and used to derive the node's thumbprint and
 * certificate expiry.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holder for runtime settings
 */
@Component
public class RuntimeConfig extends MgmtRuntimeConfigBase {

    private static final Logger log = LoggerFactory.getLogger(RuntimeConfig.class);

    /**
     * Same value as the default of the https.endpoint.port property in the constructor.
     */
    public static final Integer DEFAULT_MGMT_PORT = 8046;

    /**
     * Injected "clientCert" bean, used by the thumbprint and expiration getters.
     */
    protected final X509Certificate localCert;

    /**
     * These vCD fields start from properties and can be replaced later through their setters.
     */
    protected volatile String vcdUrl;
    protected volatile String vcdThumbprint;
    protected volatile String vcdUsername;
    protected volatile String vcdPassword;
    /**
     * Always an unmodifiable set, both from the constructor and from setPvdcFilter; an empty set
     * means no filter.
     */
    protected volatile Set<String> pvdcFilter;
    protected volatile boolean replicationOwnerAdmin;
    protected volatile boolean c2cApiTokenAuthenticationAllowed;
    protected volatile boolean srcGuestCustSuppressed;

    protected volatile DataEngineInfo dataEngineInfo;

    protected volatile H4dmInfo h4dmInfo;

    /**
     * Starts as a placeholder License(null, null, -1L). license(License) ignores null, so this
     * class never stores null here.
     */
    protected final AtomicReference<License> license;

    protected final boolean isCombined;

    protected final boolean autoPluginManagement;

    protected final boolean isColdMigrationFeatureEnabled;

    protected final PeerRepo peerRepo;

    /**
     * Boolean properties are read as strings and parsed with Boolean.parseBoolean, so only a
     * case-insensitive "true" gives true; "yes" or "1" give false.
     */
    protected RuntimeConfig(
            @Value("${instance.uuid}") final String instanceUuidStr,
            final SimpleContext ctx,
            final HashUtil hashUtil,
            final SecretKeeper secretKeeper,
            @Value("${https.endpoint.address:}") final String mgmtAddress,
            @Value("${https.endpoint.port:8046}") final String mgmtPort,
            @Value("${https.public.address:}") final String mgmtPublicAddress,
            @Value("${https.public.port:}") final String mgmtPublicPort,
            @Value("${api.address:}") final String apiAddress,
            @Value("${api.port:}") final String apiPort,
            @Value("${api.public.address:}") final String apiPublicAddress,
            @Value("${api.public.port:}") final String apiPublicPort,
            @Value("${ls.url}") final String lsUrl,
            @Value("${ls.thumbprint}") final String lsThumbprint,
            @Value("${ls.ver:}") final String lsVer,
            @Value("${tunnel.id:}") final String tunnelId,
            @Value("${tunnel.url:}") final String tunnelUrl,
            @Value("${tunnel.certificate:}") final String tunnelCertificate,
            @Value("${tunnel.id.2:}") final String tunnelId2,
            @Value("${tunnel.url.2:}") final String tunnelUrl2,
            @Value("${tunnel.certificate.2:}") final String tunnelCertificate2,
            @Value("${tunnel.tcp.balancer.address:}") final String tunnelTcpBalancerAddress,
            @Value("${tunnel.tcp.balancer.port:}") final String tunnelTcpBalancerPort,
            @Value("${tunnel.data.endpoint:}") final String tunnelEndpoint,
            @Value("${admin.allow.from:}") final String adminAllowFrom,
            @Value("${vcd.url:}") final String vcdUrl,
            @Value("${vcd.thumbprint:}") final String vcdThumbprint,
            @Value("${vcd.username:}") final String vcdUsername,
            @Value("${vcd.password:}") final String vcdPassword,
            @Qualifier("peerRepo") final PeerRepo peerRepo,
            @Qualifier("clientCert") final X509Certificate localCert,
            @Value("${ceip.enabled:false}") final String telemetryEnabled,
            @Value("${ceip.env:TESTING}") final String telemetryEnvironment,
            @Value("${deployment.role.combined:false}") final String isCombined,
            @Value("${pvdc.filter:}") final String pvdcFilter,
            @Value("${data.engine.hbrsrv:true}")  final String hbrsrvEngine,
            @Value("${data.engine.h4dm:false}") final String h4dmEngine,
            @Value("${cold.migrations.feature.enable:true}") final String coldMigrationFeatureEnable,
            @Value("${h4dm.sni:}") final String h4dmSni,
            @Value("${h4dm.url:}") final String h4dmUrl,
            @Value("${h4dm.cert:}") final String h4dmCert,
            @Value("${h4dm.secret:}") final String h4dmSecret,
            @Value("${vcd.plugin.management.auto:true}") final String autoPluginManagement,
            @Value("${replication.owner.admin:true}") final String replicationOwnerAdmin,
            @Value("${c2c.apitoken.auth:false}") final String c2cApiTokenAuthentication,
            @Value("${backup.fileserver.url:}") final String filerServerAddress,
            @Value("${backup.fileserver.username:}") final String fileServerUsername,
            @Value("${backup.fileserver.password:}") final String fileServerPassword,
            @Value("${backup.fileserver.authentication:}") final String fileServerAuthentication,
            @Value("${backup.fileserver.retention:0}") final String fileServerRetention,
            @Value("${backup.interval:0}") final String backupScheduleIntervalInMinutes,
            @Value("${backup.password:}") final String backupPassword,
            @Value("${backup.schedule.start.run.time:}") final String backupScheduleStartRunTime,
            @Value("${backup.schedule.last.run.time:}") final String backupScheduleLastRunTime,
            @Value("${guest-customization.disable-source:false}") final String srcGuestCustSuppressed
    ) {
        super(
                instanceUuidStr,
                ctx,
                hashUtil,
                lsUrl,
                lsThumbprint,
                lsVer,
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                tunnelEndpoint,
                adminAllowFrom,
                telemetryEnabled,
                telemetryEnvironment,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort,
                filerServerAddress,
                fileServerUsername,
                fileServerPassword,
                fileServerAuthentication,
                fileServerRetention,
                backupScheduleIntervalInMinutes,
                backupPassword,
                backupScheduleStartRunTime,
                backupScheduleLastRunTime
        );

        this.vcdUrl = vcdUrl;
        this.vcdThumbprint = vcdThumbprint;
        this.vcdUsername = vcdUsername;
        // Any decryption failure yields null (logged when vcd.password is set), so vcdPassword() may
        // return null even when vcd.password is set.
        this.vcdPassword = decrypt(secretKeeper, vcdPassword);
        this.peerRepo = peerRepo;
        this.localCert = localCert;
        // The placeholder license exists from the start, so license() has a value before any real
        // license is set.
        this.license = new AtomicReference<>(new License(null, null, -1L));
        this.isCombined = Boolean.parseBoolean(isCombined);
        this.autoPluginManagement = Boolean.parseBoolean(autoPluginManagement);
        // Splits on commas and drops blank entries, without trimming. For example, "a, ,b" gives
        // {"a","b"}, "a, b" gives {"a"," b"}, and the default "" gives an empty set, so the filter
        // is disabled.
        this.pvdcFilter = Collections.unmodifiableSet(
                Arrays.stream(pvdcFilter.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet()));
        // Both engine flags are recorded independently, so both may be true or both false. Note
        // that the h4dm flag is passed first.
        this.dataEngineInfo = new DataEngineInfo(
                Boolean.parseBoolean(h4dmEngine),
                Boolean.parseBoolean(hbrsrvEngine));
        this.replicationOwnerAdmin = Boolean.parseBoolean(replicationOwnerAdmin);
        this.c2cApiTokenAuthenticationAllowed = Boolean.parseBoolean(c2cApiTokenAuthentication);
        this.srcGuestCustSuppressed = Boolean.parseBoolean(srcGuestCustSuppressed);
        this.isColdMigrationFeatureEnabled = Boolean.parseBoolean(coldMigrationFeatureEnable);
        initTunnelApiEndpoints(
                tunnelTcpBalancerAddress,
                tunnelTcpBalancerPort,
                tunnelId,
                tunnelUrl,
                tunnelCertificate,
                tunnelId2,
                tunnelUrl2,
                tunnelCertificate2
        );
        // Runs only when h4dm.url is non-blank. Any failure from decrypting the secret or building
        // H4dmInfo is logged and leaves h4dmInfo null instead of failing startup, which makes
        // isColdMigrationFeatureConfigured() false.
        try {
            if (StringUtils.isNotBlank(h4dmUrl)) {
                h4dmInfo = new H4dmInfo(h4dmSni, h4dmUrl, h4dmCert, secretKeeper.decrypt(h4dmSecret));
            }
        } catch (Exception e) {
            log.warn("Malformed h4dm info detected", e);
        }
    }

    /**
     * The warning is skipped for a blank input, so an unset property gives null without a log
     * entry.
     */
    private static String decrypt(SecretKeeper secretKeeper, String encrypted) {
        try {
            return secretKeeper.decrypt(encrypted);
        } catch (Exception e) {
            if (StringUtils.isNotBlank(encrypted)) {
                log.warn("Failed to decrypt the configured vcd password", e);
            }
            return null;
        }
    }

    /**
     * Reads the inherited localSite. A null, empty or whitespace-only value counts as not
     * configured.
     */
    public boolean isLocalSiteConfigured() {
        return !StringUtils.isBlank(localSite);
    }

    public void localSiteDescription(String description) {
        this.localSiteDescription = description;
    }

    public String vcdUrl() {
        return this.vcdUrl;
    }

    public void vcdUrl(final String url) {
        this.vcdUrl = url;
    }

    public String vcdThumbprint() {
        return this.vcdThumbprint;
    }

    public void vcdThumbprint(final String thumbprint) {
        this.vcdThumbprint = thumbprint;
    }

    public String vcdUsername() {
        return this.vcdUsername;
    }

    public void vcdUsername(final String username) {
        this.vcdUsername = username;
    }

    public String vcdPassword() {
        return this.vcdPassword;
    }

    public void vcdPassword(final String password) {
        this.vcdPassword = password;
    }

    public String getLocalApiUrl() {
        try {
            return new URL("https", getMgmtPublicAddress(), getMgmtPublicPort().intValue(), "").toString();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hashes the DER encoding of the injected certificate with HashUtil.sha256. An encoding
     * failure is rethrown as an unchecked RuntimeException.
     */
    public String getLocalSha256Thumbprint() {
        try {
            return hashUtil.sha256(localCert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the certificate's notAfter as milliseconds since the epoch.
     */
    public long getLocalCertExpiration() {
        return localCert.getNotAfter().getTime();
    }

    /**
     * A null argument is ignored, so the current license is kept.
     */
    public void license(final License newLicense) {
        if (newLicense != null) {
            this.license.set(newLicense);
        }
    }

    public License license() {
        return this.license.get();
    }

    /**
     * Checks the current license, even the startup placeholder, with License.isValid().
     */
    public boolean isLicensed() {
        License licenseInfo = this.license.get();
        return licenseInfo != null && licenseInfo.isValid();
    }

    public boolean isCombined() {
        return isCombined;
    }

    public boolean autoPluginManagement() {
        return autoPluginManagement;
    }

    /**
     * True when at least one non-blank PVDC name was configured or set.
     */
    public boolean isPvdcFilterEnabled() {
        return !pvdcFilter.isEmpty();
    }

    public Set<String> getPvdcFilter() {
        return pvdcFilter;
    }

    /**
     * Collections.unmodifiableSet wraps the caller's set without copying it, so later changes to
     * that set show through. A null argument throws NullPointerException.
     */
    public void setPvdcFilter(final Set<String> pvdcFilter) {
        this.pvdcFilter = Collections.unmodifiableSet(pvdcFilter);
    }

    public DataEngineInfo getDataEngineInfo() {
        return dataEngineInfo;
    }

    public void setDataEngineInfo(DataEngineInfo dataEngineInfo) {
        this.dataEngineInfo = dataEngineInfo;
    }

    public boolean isReplicationOwnerAdmin() {
        return replicationOwnerAdmin;
    }

    public void setReplicationOwnerAdmin(boolean replicationOwnerAdmin) {
        this.replicationOwnerAdmin = replicationOwnerAdmin;
    }

    public boolean isC2CApiTokenAuthenticationAllowed() {
        return c2cApiTokenAuthenticationAllowed;
    }

    public void setC2CApiTokenAuthenticationAllowed(boolean c2cApiTokenAuthenticationAllowed) {
        this.c2cApiTokenAuthenticationAllowed = c2cApiTokenAuthenticationAllowed;
    }

    public boolean isSrcGuestCustSuppressed() {
        return srcGuestCustSuppressed;
    }

    public void setSrcGuestCustSuppressed(final boolean suppressed) {
        this.srcGuestCustSuppressed = suppressed;
    }

    public H4dmInfo getH4dmInfo() {
        return h4dmInfo;
    }

    /**
     * Returns the value just assigned, so a caller can store and use it in one expression.
     */
    public H4dmInfo setH4dmInfo(H4dmInfo h4dmInfo) {
        return this.h4dmInfo = h4dmInfo;
    }

    public boolean isColdMigrationFeatureEnabled() {
        return isColdMigrationFeatureEnabled;
    }

    /**
     * Requires both the feature flag and H4dm info. For example, the flag defaults to true, but
     * with no h4dm.url the result is false.
     */
    public boolean isColdMigrationFeatureConfigured() {
        return isColdMigrationFeatureEnabled && h4dmInfo != null;
    }
}
