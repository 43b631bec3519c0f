/*
 * Holds the manager's runtime settings, built once from properties at startup. Most values go to
 * MgmtRuntimeConfigBase. This class keeps the deployment type, the reverse-optimization settings,
 * the local client certificate and the local instance ids. The license and the SSO admin
 * credentials sit in atomic references, and the plain-LWD flag is volatile, because these three
 * can be replaced after startup while other threads read them. The derived checks build on each
 * other: isV2V follows tunneling, isLicenseRequired needs V2V plus a provider deployment, and
 * isSiteAllowed needs V2V plus a valid license.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RuntimeConfig extends MgmtRuntimeConfigBase {

	/**
	 * Volatile so a change made through setPlainLwdAllowed on one thread is seen by readers on
	 * other threads without locking.
	 */
	protected volatile boolean plainLwdAllowed;

	public static final Integer DEFAULT_MGMT_PORT = 8044;

	private final boolean optimizeReverse;

	private final long optimizeReverseLifespan;

	/**
	 * True only when deployment.type equals "provider" ignoring case; the property defaults to
	 * provider.
	 */
	private final boolean isProviderDeployment;

	protected final X509Certificate localCert;
	/**
	 * Never null after construction. It starts as a placeholder License(null, null, -1L), and the
	 * license(License) setter ignores null.
	 */
	protected final AtomicReference<License> license;
	/**
	 * Holds null when sso.pass is blank at startup; updateSsoAdminCredentials can also set it to
	 * null later.
	 */
	protected final AtomicReference<SsoCredentials> ssoAdminCredentials;
	protected final String localTunnelInstanceId;
	protected final String localReplicatorInstanceId;

	/**
	 * The reverse.optimize.lifespan default is computed in int arithmetic as 7*1000*60*60*24 =
	 * 604800000, seven days of 1000*60*60*24 each. This fits in an int, so it does not overflow.
	 * sso.user, sso.pass, instance.uuid, ls.url and ls.thumbprint have no defaults, so startup
	 * fails if any of them is missing.
	 */
	@Autowired
	public RuntimeConfig(
	  @Value("${instance.uuid}")
	  String instanceUuidStr,
	  SimpleContext ctx,
	  HashUtil hashUtil,
	  SecretKeeper secretKeeper,
	  @Value("${ls.url}")
	  String lsUrl,
	  @Value("${ls.thumbprint}")
	  String lsThumbprint,
		@Value("${ls.ver:}")
		String lsVer,
	  @Value("${lwd.allow.plain.traffic:false}")
	  Boolean plainLwdAllowed,
	  @Value("${site:}")
	  String localSite,
	  @Value("${https.endpoint.address:}")
	  String mgmtAddress,
	  @Value("${https.endpoint.port:8044}")
	  String mgmtPort,
	  @Value("${https.public.address:}")
	  String mgmtPublicAddress,
	  @Value("${https.public.port:}")
	  String mgmtPublicPort,
	  @Value("${api.address:}")
	  String apiAddress,
	  @Value("${api.port:}")
	  String apiPort,
	  @Value("${api.public.address:}")
	  String apiPublicAddress,
	  @Value("${api.public.port:}")
	  String apiPublicPort,
	  @Value("${tunnel.id:}")
	  String tunnelId,
	  @Value("${tunnel.url:}")
	  String tunnelUrl,
	  @Value("${tunnel.certificate:}")
	  String tunnelCertificate,
	  @Value("${tunnel.id.2:}")
	  String tunnelId2,
	  @Value("${tunnel.url.2:}")
	  String tunnelUrl2,
	  @Value("${tunnel.certificate.2:}")
	  String tunnelCertificate2,
	  @Value("${tunnel.tcp.balancer.address:}")
	  String tunnelTcpBalancerAddress,
	  @Value("${tunnel.tcp.balancer.port:}")
	  String tunnelTcpBalancerPort,
	  @Value("${tunnel.data.endpoint:}")
	  String tunnelEndpoint,
	  @Value("${admin.allow.from:}")
	  String adminAllowFrom,
	  @Value("${reverse.optimize:true}")
	  String optimizeReverse,
	  @Value("${reverse.optimize.lifespan:" + 7 * 1000 * 60 * 60 * 24 + "}")
	  String optimizeReverseLifespan,
	  @Value("${ceip.enabled:false}")
	  String telemetryEnabled,
	  @Value("${ceip.env:TESTING}")
	  String telemetryEnvironment,
	  @Value("${deployment.type:provider}")
	  String deploymentType,
	  @Value("${sso.user}")
	  String ssoUser,
	  @Value("${sso.pass}")
	  String ssoPass,
	  @Qualifier("clientCert")
	  X509Certificate localCert,
	  @Value("${backup.fileserver.url:}")
	  String filerServerAddress,
	  @Value("${backup.fileserver.username:}")
	  String fileServerUsername,
	  @Value("${backup.fileserver.password:}")
	  String fileServerPassword,
	  @Value("${backup.fileserver.authentication:}")
	  String fileServerAuthentication,
	  @Value("${backup.fileserver.retention:0}")
	  String fileServerRetention,
	  @Value("${backup.interval:0}")
	  String backupScheduleIntervalInMinutes,
	  @Value("${backup.password:}")
	  String backupPassword,
	  @Value("${backup.schedule.start.run.time:}")
	  String backupScheduleStartRunTime,
	  @Value("${backup.schedule.last.run.time:}")
	  String backupScheduleLastRunTime,
	  @Value("${local.tunnel.instance.id:}")
	  String localTunnelInstanceId,
	  @Value("${local.replicator.instance.id:}")
	  String localReplicatorInstanceId
	) {
		super(instanceUuidStr, ctx, hashUtil, lsUrl, lsThumbprint, lsVer, mgmtAddress, mgmtPort,
		      mgmtPublicAddress, mgmtPublicPort, tunnelEndpoint, adminAllowFrom, telemetryEnabled,
		      telemetryEnvironment, apiAddress, apiPort, apiPublicAddress, apiPublicPort, filerServerAddress,
		      fileServerUsername, fileServerPassword, fileServerAuthentication, fileServerRetention,
		      backupScheduleIntervalInMinutes, backupPassword, backupScheduleStartRunTime,
		      backupScheduleLastRunTime
		);
		// Any other value, including a blank one, makes this a non-provider deployment; "PROVIDER"
		// still counts because the match ignores case.
		this.isProviderDeployment = "provider".equalsIgnoreCase(deploymentType);

		this.plainLwdAllowed = plainLwdAllowed;
		// Stores a blank site as null in the inherited localSite field; isLocalSiteConfigured
		// treats both null and blank as unconfigured.
		this.localSite = StringUtils.isBlank(localSite) ? null : localSite;
		// parseBoolean never throws: only "true" in any case gives true, and anything else, such
		// as "yes", gives false.
		this.optimizeReverse = Boolean.parseBoolean(optimizeReverse);
		// parseLong throws NumberFormatException on a blank or non-numeric value, which aborts
		// creation of this bean.
		this.optimizeReverseLifespan = Long.parseLong(optimizeReverseLifespan);

		this.localCert = localCert;

		this.license = new AtomicReference<>(new License(null, null, -1L));
		// Decrypts the password only when one is set; with a blank sso.pass, the ssoUser value is
		// ignored and no credentials exist until updateSsoAdminCredentials is called.
		this.ssoAdminCredentials = new AtomicReference<>(
			StringUtils.isNotBlank(ssoPass) ? new SsoCredentials(ssoUser, secretKeeper.decrypt(ssoPass)) : null
		);

		this.localTunnelInstanceId = localTunnelInstanceId;
		this.localReplicatorInstanceId = localReplicatorInstanceId;
		// Runs last, after this class's own fields are set. It passes the TCP balancer address and
		// port and both tunnel id/url/certificate triples to the inherited setup.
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
	}

	public boolean isPlainLwdAllowed() {
		return plainLwdAllowed;
	}

	public void setPlainLwdAllowed(boolean plainLwdAllowed) {
		this.plainLwdAllowed = plainLwdAllowed;
	}

	public boolean isLocalSiteConfigured() {
		return !StringUtils.isBlank(localSite);
	}

	/**
	 * Compares against this instance's UUID; a null id gives false.
	 */
	public boolean isLocalSite(UUID id) {
		return instanceUuid.equals(id);
	}

	public boolean isOptimizeReverse() {
		return optimizeReverse;
	}

	public long getOptimizeReverseLifespan() {
		return optimizeReverseLifespan;
	}

	public boolean isProviderDeployment() {
		return isProviderDeployment;
	}

	/**
	 * Hashes the certificate's DER encoding with SHA-256; an encoding failure is rethrown
	 * unchecked, so callers never see the checked exception.
	 */
	public String getLocalSha256Thumbprint() {
		try {
			return hashUtil.sha256(localCert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null argument is silently ignored, so the current license can be replaced but never
	 * cleared through this method.
	 */
	public void license(License newLicense) {
		if (newLicense != null) {
			license.set(newLicense);
		}
	}

	public License license() {
		return license.get();
	}

	/**
	 * The startup placeholder license counts as licensed only if its own isValid says so.
	 */
	public boolean isLicensed() {
		License licenseInfo = license.get();
		return (licenseInfo != null && licenseInfo.isValid());
	}

	/**
	 * A license is required only for a provider deployment with tunneling enabled; non-provider or
	 * non-tunneling setups never need one.
	 */
	public boolean isLicenseRequired() {
		return isV2V() && this.isProviderDeployment;
	}

	public boolean isV2V() {
		return isTunnelingEnabled();
	}

	/**
	 * Exact string match against the loopback URL, so a variant such as a trailing slash or
	 * "localhost" returns false.
	 */
	public boolean usingLocalTunnel() {
		return "https://127.0.0.1:8047".equals(tunnelUrl());
	}

	public boolean isSiteAllowed() {
		return isV2V() && isLicensed();
	}

	/**
	 * Unlike the license setter, this accepts null, which clears the admin credentials.
	 */
	public void updateSsoAdminCredentials(SsoCredentials deploymentInfo) {
		ssoAdminCredentials.set(deploymentInfo);
	}

	public SsoCredentials ssoAdminCredentials() {
		return ssoAdminCredentials.get();
	}

	public String getLocalTunnelInstanceId() {
		return localTunnelInstanceId;
	}

	public String getLocalReplicatorInstanceId() {
		return localReplicatorInstanceId;
	}
}
