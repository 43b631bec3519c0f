/*
 * Holds replicator settings that are read from properties at startup and may be replaced while
 * running: LWD and NFC addresses, LWD public settings, data mover endpoints and SSO admin
 * credentials, on top of the values RuntimeConfigBase keeps. Each mutable value sits in an
 * AtomicReference, so readers always get a whole value and updates swap it without locks; most
 * update methods return the value they replaced. Missing or non-positive values are filled from
 * defaults or from the LWD IP address, either when the value is built or, for data mover public
 * endpoints, when it is read. The constructor logs the resolved values once.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.h4dm.model.DmEndpoints;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Container, holding generated on-boot and updated at runtime values
 */
@Component
public class RuntimeConfig extends RuntimeConfigBase {

    private static final Logger log = LoggerFactory.getLogger(RuntimeConfig.class);

    /**
     * Matches the default of the https.endpoint.port property passed in as mgmtPort.
     */
    public static final Integer DEFAULT_MGMT_PORT = 8043;

    /**
     * Used when h4dm.port, or the port given to updateH4dmSettings, yields null.
     */
    private static final Integer DEFAULT_H4DM_PORT = 3030;

    /**
     * Fixed at construction; unlike the values below, it has no update method.
     */
    private final boolean optimizeReverse;

    private final AtomicReference<String> lwdIpAddress;

    private final AtomicReference<String> nfcIpAddress;

    /**
     * Built with version 0 at startup; later versions come only from callers of updateLwdSettings.
     */
    private final AtomicReference<LwdSettings> lwdSettings;

    /**
     * Keeps the public address and port as stored, possibly null; h4dmEndpoints() fills them in on
     * every read.
     */
    private final AtomicReference<DmEndpoints> h4dmEndpoints;

    /**
     * Null when no SSO password was configured.
     */
    private final AtomicReference<SsoCredentials> ssoAdminCredentials;

    /**
     * Properties with no default (instance.uuid, ls.url, ls.thumbprint, sso.user, sso.pass) must
     * be set, or Spring cannot create the bean. All other properties fall back to an empty string
     * or the literal shown.
     */
    @Autowired
    public RuntimeConfig(                             // CHECKSTYLE:OFF
            @Value("${instance.uuid}") String instanceUuidStr,
            SimpleContext ctx,
            SecretKeeper secretKeeper,
            @Qualifier("secureHashUtil") HashUtil hashUtil,
            @Value("${ls.url}") String lsUrl,
            @Value("${ls.thumbprint}") String lsThumbprint,
            @Value("${ls.ver:}") String lsVer,
            @Value("${lwd.ip.address:}") String lwdAddr,
            @Value("${nfc.ip.address:}") String nfcAddr,
            @Value("${https.endpoint.address:}") String mgmtAddress,
            @Value("${https.endpoint.port:8043}") String mgmtPort,
            @Value("${https.public.address:}") String mgmtPublicAddress,
            @Value("${https.public.port:}") String mgmtPublicPort,
            @Value("${lwd.public.address:}") String lwdPublicAddr,
            @Value("${lwd.public.port:}") String lwdPublicPort,
            @Value("${lwd.public.plain.port:}") String lwdPublicPlainPort,
            @Value("${tunnel.id:}") String tunnelId,
            @Value("${tunnel.url:}") String tunnelUrl,
            @Value("${tunnel.certificate:}") String tunnelCertificate,
            @Value("${tunnel.id.2:}") String tunnelId2,
            @Value("${tunnel.url.2:}") String tunnelUrl2,
            @Value("${tunnel.certificate.2:}") String tunnelCertificate2,
            @Value("${tunnel.tcp.balancer.address:}") String tunnelTcpBalancerAddress,
            @Value("${tunnel.tcp.balancer.port:}") String tunnelTcpBalancerPort,
            @Value("${tunnel.data.endpoint:}") String tunnelEndpoint,
            @Value("${h4dm.address:}") String h4dmAddr,
            @Value("${h4dm.port:}") String h4dmPort,
            @Value("${h4dm.public.address:}") String h4dmPublicAddr,
            @Value("${h4dm.public.port:}") String h4dmPublicPort,
            @Value("${admin.allow.from:}") String adminAllowFrom,
            @Value("${reverse.optimize:true}") String optimizeReverse,
            @Value("${ceip.enabled:false}") String telemetryEnabled,
            @Value("${ceip.env:TESTING}") String telemetryEnvironment,
            @Value("${backup.fileserver.url:}") String filerServerAddress,
            @Value("${backup.fileserver.username:}") String fileServerUsername,
            @Value("${backup.fileserver.password:}") String fileServerPassword,
            @Value("${backup.fileserver.authentication:}") String fileServerAuthentication,
            @Value("${backup.fileserver.retention:0}") String fileServerRetention,
            @Value("${backup.interval:0}") String backupScheduleIntervalInMinutes,
            @Value("${backup.password:}") String backupPassword,
            @Value("${backup.schedule.start.run.time:}") String backupScheduleStartRunTime,
            @Value("${backup.schedule.last.run.time:}") String backupScheduleLastRunTime,
            @Value("${sso.user}") String ssoUser,
            @Value("${sso.pass}") String ssoPass
    ) { // CHECKSTYLE:ON
        // mkLwdSettings, called below, reads instanceUuid and getRuntimeId() from the base class,
        // so the base must hold its values before the LWD settings are built.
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
            // Must be assigned before lwdSettings, because mkLwdSettings falls back to
            // lwdIpAddress() when the LWD public address is blank. With the order swapped, that
            // call would dereference a null reference.
            lwdIpAddress = new AtomicReference<>(mkIpAddress(lwdAddr));
            // Stored as given, without mkIpAddress, so it may be an empty string.
            nfcIpAddress = new AtomicReference<>(nfcAddr);
            lwdSettings = new AtomicReference<>(mkLwdSettings(0, lwdPublicAddr, str2int(lwdPublicPort), str2int(lwdPublicPlainPort)));
            // parseBoolean returns true only for the text true in any letter case; any other text
            // gives false. An unset property gives true through its default.
            this.optimizeReverse = Boolean.parseBoolean(optimizeReverse);
            Integer dmPort = str2int(h4dmPort);
            // A blank public address is stored as null, and a null port becomes 3030. For example,
            // with h4dm.port unset and h4dm.public.address empty, the stored value holds port 3030
            // and a null public address.
            h4dmEndpoints = new AtomicReference<>(new DmEndpoints(
                                mkIpAddress(h4dmAddr),
                                dmPort == null ? DEFAULT_H4DM_PORT : dmPort,
                                StringUtils.isBlank(h4dmPublicAddr) ? null : h4dmPublicAddr,
                                str2int(h4dmPublicPort)
            ));

            log.info("RuntimeConfiguration: LWD IP Address: {}", lwdIpAddress());
            // A blank NFC address is logged as <not set>.
            log.info("RuntimeConfiguration: NFC IP Address: {}", StringUtils.isNotBlank(nfcIpAddress.get()) ? nfcIpAddress.get() : "<not set>");
            LwdSettings s = lwdSettings();
            log.info("RuntimeConfiguration: LWD Public Address: {}", s.address);
            log.info("RuntimeConfiguration: LWD Public Port: {}", s.securePort);
            log.info("RuntimeConfiguration: LWD Public Plain Port: {}", s.plainPort);
            // Logs the stored endpoints, so unset public fields appear as null rather than as the
            // fallbacks h4dmEndpoints() would report.
            log.info("RuntimeConfiguration: h4dm endpoints: {}", h4dmEndpoints.get());

            // The password is decrypted only when it is non-blank. A blank sso.pass leaves the
            // credentials null and sso.user unused.
            ssoAdminCredentials = new AtomicReference<>(StringUtils.isNotBlank(ssoPass)
                    ? new SsoCredentials(ssoUser, secretKeeper.decrypt(ssoPass)) : null);

            // Last step: both tunnel id, URL and certificate sets, plus the TCP balancer address
            // and port, are passed to the base class.
            initTunnelApiEndpoints(tunnelTcpBalancerAddress, tunnelTcpBalancerPort,
                    tunnelId, tunnelUrl, tunnelCertificate,
                    tunnelId2, tunnelUrl2, tunnelCertificate2);
    }

    public SsoCredentials ssoAdminCredentials() {
        return this.ssoAdminCredentials.get();
    }

    public void updateSsoAdminCredentials(SsoCredentials creds) {
        this.ssoAdminCredentials.set(creds);
    }

    public String lwdIpAddress() {
        return lwdIpAddress.get();
    }

    /**
     * The new value goes through mkIpAddress, like the startup value. LWD settings built earlier
     * keep the address they resolved, because mkLwdSettings reads it only while building.
     */
    public String updateLwdIpAddress(String lwdIpAddress) {
        return this.lwdIpAddress.getAndSet(mkIpAddress(lwdIpAddress));
    }

    public String nfcIpAddress() {
        return nfcIpAddress.get();
    }

    /**
     * Unlike the LWD address, this is stored exactly as given.
     */
    public String updateNfcIpAddress(String nfcIpAddress) {
        return this.nfcIpAddress.getAndSet(nfcIpAddress);
    }

    public LwdSettings lwdSettings() {
        return lwdSettings.get();
    }

    /**
     * Builds a complete replacement with the same fallbacks used at startup and returns the
     * previous settings.
     */
    public LwdSettings updateLwdSettings(long version, String publicAddr, Integer publicPort, Integer publicPlainPort) {
        return lwdSettings.getAndSet(mkLwdSettings(version, publicAddr, publicPort, publicPlainPort));
    }

    /**
     * A blank address takes the current LWD IP address, and a null or non-positive port takes the
     * matching LwdSettingsProvider constant. For example, publicPort -1 and publicPlainPort 0 both
     * fall back to the constants, while 443 is kept.
     */
    private LwdSettings mkLwdSettings(long version, String publicAddr, Integer publicPort, Integer publicPlainPort) {
        if (StringUtils.isBlank(publicAddr)) {
            publicAddr = lwdIpAddress();
        }
        if (publicPort == null || publicPort <= 0) {
            publicPort = LwdSettingsProvider.SECURE_LWD_PROXY_PORT;
        }
        if (publicPlainPort == null || publicPlainPort <= 0) {
            publicPlainPort = LwdSettingsProvider.PLAIN_LWD_PORT;
        }
        return new LwdSettings(instanceUuid, publicAddr, publicPort, publicPlainPort, null, instanceUuid.toString(), getRuntimeId(), version);
    }

    public DmEndpoints h4dmEndpoints() {
        DmEndpoints e = h4dmEndpoints.get();
        return new DmEndpoints(e.address, e.port,
                StringUtils.isBlank(e.publicAddress)
                        ? e.address
                        : e.publicAddress,
                e.publicPort == null
                        ? e.port
                        : e.publicPort
        );
    }

    /**
     * A blank address falls back to the current LWD IP address without passing through
     * mkIpAddress, and a null port falls back to 3030. Public values are stored as given, and
     * h4dmEndpoints() treats a blank public address the same as null. Unlike most updates here,
     * this method does not return the previous value.
     */
    public void updateH4dmSettings(String h4dmAddress, Integer h4dmPort, String h4dmPublicAddress, Integer h4dmPublicPort) {
        DmEndpoints endpoints = new DmEndpoints(
                StringUtils.isBlank(h4dmAddress) ? lwdIpAddress() : h4dmAddress,
                h4dmPort == null ? DEFAULT_H4DM_PORT : h4dmPort,
                h4dmPublicAddress,
                h4dmPublicPort);
        h4dmEndpoints.set(endpoints);
    }

    public boolean isOptimizeReverse() {
        return optimizeReverse;
    }
}
