/*
 * Holds and persists the cloud site's settings: local site identity, VCD connection, tunnel
 * endpoints, public endpoint addresses and several feature flags. Most setters update
 * RuntimeConfig first, then reload appConfig, set the property and save it, so the in-memory and
 * stored values agree. Tunnel registration and removal keep several things in step: the tunnel
 * list and TCP balancer in TunnelSettings, the saved tunnel data endpoint, the public endpoint
 * configuration and the manager's tunneling service. They then refresh the manager's
 * admin-allow-from rules. VCD setup proves the credentials with a throwaway login before anything
 * is stored.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.TcpBalancerNotConfiguredException;
import com.vmware.h4.api.error.exceptions.TooManyTunnelsException;
import com.vmware.h4.cloud.api.exceptions.InvalidDataEngineConfigurationException;
import com.vmware.h4.cloud.api.model.configuration.CloudConfigResponse;
import com.vmware.h4.cloud.api.model.configuration.ColdMigrationsConfig;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.api.model.configuration.RegisterTunnelServiceRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerService;
import com.vmware.h4.cloud.service.config.ConfigProvider;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.cloud.session.VcdSession;
import com.vmware.h4.cloud.tunnel.TunnelRegistrar;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudSettingsProvider;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.SessionConfig;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelSettings;
import com.vmware.h4.common.api.config.TunnelTcpBalancerInfo;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.service.MgmtConfigService;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.common.util.SiteNameValidator;
import com.vmware.h4.exceptions.common.InvalidCredentialsException;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.exceptions.common.SiteAlreadyConfiguredException;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.http.UriHelper;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.util.HashUtil;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudFactory;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.auth.CredentialsAuth;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vlsi.client.SimpleContext;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigService extends MgmtConfigService implements ConfigProvider {

	private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

	/**
	 * Keys under which configureCloud persists the VCD connection; the password key receives the
	 * secretKeeper-encrypted value, while runtimeConfig holds the plain one.
	 */
	private static final String VCD_URL = "vcd.url";
	private static final String VCD_THUMBPRINT = "vcd.thumbprint";
	private static final String VCD_USERNAME = "vcd.username";
	private static final String VCD_PASSWORD = "vcd.password";
	/**
	 * Keys for the feature settings persisted by the setters below; the h4dm secret is written
	 * encrypted.
	 */
	protected static final String PVDC_FILTER_PROPERTY = "pvdc.filter";
	protected static final String DATA_ENGINE_H4DM = "data.engine.h4dm";
	protected static final String DATA_ENGINE_HBR = "data.engine.hbrsrv";
	protected static final String REPLICATION_OWNER_ADMIN = "replication.owner.admin";
	protected static final String C2C_API_TOKEN_AUTHENTICATION = "c2c.apitoken.auth";
	public static final String SRC_GUEST_CUST_SUPPRESSED = "guest-customization.disable-source";
	protected static final String H4DM_SNI = "h4dm.sni";
	protected static final String H4DM_URL = "h4dm.url";
	protected static final String H4DM_CERT = "h4dm.cert";
	protected static final String H4DM_SECRET = "h4dm.secret";

	/**
	 * Constructor-injected collaborators, available from construction onward.
	 */
	private final RuntimeConfig runtimeConfig;
	private final SecretKeeper secretKeeper;
	private final TunnelRegistrar tunnelRegistrar;

	/**
	 * Field-injected collaborators; Spring sets them after the constructor returns, so the
	 * constructor must not use them.
	 */
	@Autowired protected PeerService peerService;
	@Autowired protected ManagerConnector managerConnector;
	@Autowired protected SiteNameValidator siteNameValidator;
	@Autowired protected VcloudSettingsProvider vcloudSettingsProvider;
	@Autowired protected VcloudUiPluginInstaller vcloudUiPluginInstaller;
	@Autowired protected VcloudConnector vcloudConnector;
	@Autowired protected SessionService sessionService;
	@Autowired protected VcloudExtensionService extensionService;
	@Autowired protected CustomSecurityRepo customSecurityRepo;
	@Autowired protected TunnelSettingsProvider tunnelSettingsProvider;

	public ConfigService(
			RuntimeConfig runtimeConfig,
			AppConfig appConfig,
			AppliancePasswordHelper passwordHelper,
			HashUtil hashUtil,
			CertificateRetriever certRetriever,
			SimpleContext ctx,
			SecretKeeper secretKeeper,
			TunnelRegistrar tunnelRegistrar) {
		// The base class receives runtimeConfig and appConfig and supplies appConfig, getEndpoints
		// and the base updateEndpoints used throughout.
		super(runtimeConfig, appConfig, passwordHelper, hashUtil, certRetriever, ctx);
		this.runtimeConfig = runtimeConfig;
		this.secretKeeper = secretKeeper;
		this.tunnelRegistrar = tunnelRegistrar;
	}

	public CloudConfigResponse getConfig() {
		String lsUrl;
		String lsThumbprint;
		// Without a runtime lookup-service gateway, the URL and thumbprint come from the persisted
		// appConfig, reloaded first so the latest saved values are read.
		if (runtimeConfig.lsGateway() == null) {
			this.appConfig.load();
			lsUrl = (String) this.appConfig.getProperty("ls.url");
			lsThumbprint = (String) this.appConfig.getProperty("ls.thumbprint");
		} else {
			lsUrl = runtimeConfig.lsGateway().getLsUrl();
			lsThumbprint = runtimeConfig.lsGateway().getLsThumbprint();
		}
		// Blank lookup-service values become null, so callers see an unconfigured lookup service
		// as null rather than an empty string.
		CloudConfigResponse resp = new CloudConfigResponse(
				runtimeConfig.instanceUuid(),
				StringUtils.isBlank(lsUrl) ? null : lsUrl,
				StringUtils.isBlank(lsThumbprint) ? null : lsThumbprint,
				runtimeConfig.localSite(),
				runtimeConfig.localSiteDescription(),
				runtimeConfig.vcdUrl(),
				runtimeConfig.vcdThumbprint(),
				runtimeConfig.vcdUsername(),
				runtimeConfig.isCombined());
		return resp;
	}

	/**
	 * Performs a dummy VCD login with the given settings.
	 *
	 * @param request the request parameters
	 */
	public void validateVcdEndpoint(ConfigureVcdRequest request) {
		// The login happens inside VcloudFactory.acquire; the client is closed straight away
		// because only success or failure matters.
		CredentialsAuth auth = new CredentialsAuth(request.vcdUsername, request.vcdPassword);
		VcloudSettings vcloudSettings = this.vcloudSettingsProvider.vcloudSettings(request.vcdUrl, request.vcdThumbprint)
				.withAuthenticator(auth);
		try (VcloudClient vcloudClient = new VcloudFactory().acquire(vcloudSettings);) {
			// dummy client initialization
		}
        catch (VcloudException ve) {
        	// Authentication failures (401 or 403) become InvalidCredentialsException; any other
        	// VCD error is rethrown unchanged.
        	if (ve.httpResponseCode == 401 || ve.httpResponseCode == 403) {
        		throw new InvalidCredentialsException();
        	}
        	throw ve;
        }
	}

	/**
	 * Validation only; nothing is stored.
	 */
	public void validateSiteName(ConfigureSiteRequest configRequest) {
		this.siteNameValidator.validateSiteName(configRequest.localSite);
	}

	/**
	 * Sets up or updates the local peer, then returns a freshly built config that reflects the
	 * change.
	 */
	public CloudConfigResponse configSite(ConfigureSiteRequest configRequest) {
		handleLocalPeer(configRequest.localSite, configRequest.localSiteDescription);
		return getConfig();
	}

	/**
	 * The site name is fixed after the first setup, and only the description can change later.
	 * Example: with a local peer "a", a request for "b" throws SiteAlreadyConfiguredException,
	 * while "a" with a new description just updates it.
	 */
	private void handleLocalPeer(String localSite, String localSiteDescription) {
		Optional<PeerSiteInfo> peer = this.peerService.findLocalPeer();
		if (peer.isPresent()) {
			if (!peer.get().site.equals(localSite)) {
				log.error("Local site cannot be changed!");
				throw new SiteAlreadyConfiguredException();
			}
			this.peerService.updateLocalPeer(localSiteDescription);
		}
		else {
			// The name is validated only on first setup; an unchanged existing name is not
			// validated again.
			this.siteNameValidator.validateSiteName(localSite);
			this.peerService.setupLocalPeer(localSite, localSiteDescription);
		}
	}

	/**
	 * Delegates to configureCloud and returns the config read back afterwards.
	 */
	public CloudConfigResponse configVcd(ConfigureVcdRequest configRequest) {
		configureCloud(
				configRequest.vcdUrl,
				configRequest.vcdThumbprint,
				configRequest.vcdUsername,
				configRequest.vcdPassword);
		return getConfig();
	}

	/**
	 * Steps run in order: check input, encrypt, test login, store in runtimeConfig, persist to
	 * appConfig, extend the session, install the UI plugin, register the extension. A failed login
	 * stores nothing, but a failure after the save leaves the new settings in place.
	 */
	private void configureCloud(String vcdUrl, String vcdThumbprint, String vcdUsername, String vcdPassword) {
		if (StringUtils.isBlank(vcdUrl)) {
			throw new BadUserInput("vcdUrl", "null");
		}
		// A missing thumbprint is allowed and stored as an empty string rather than null.
		if (StringUtils.isBlank(vcdThumbprint)) {
            vcdThumbprint = "";
        }
		if (StringUtils.isBlank(vcdUsername)) {
			throw new BadUserInput("vcdUsername", "null");
        }
		if (StringUtils.isBlank(vcdPassword)) {
            throw new BadUserInput("vcdPassword", "null");
        }

		String encryptedPass = "";
		if (!StringUtils.isBlank(vcdPassword)) {
			// Only the encrypted form reaches appConfig.
			encryptedPass = this.secretKeeper.encrypt(vcdPassword);
		}

		try {
			// The request is rebuilt from the checked values so the blank thumbprint has already
			// become an empty string.
			ConfigureVcdRequest vcdSettings = new ConfigureVcdRequest(vcdUrl, vcdThumbprint,
				vcdUsername, vcdPassword);
			validateVcdEndpoint(vcdSettings);
		}
        catch (VcloudException e) {
        	if (e.httpResponseCode == 401) {
        		log.error("Invalid vcd credentials.");
        		throw new InvalidCredentialsException();
        	}
        	throw e;
        }

		// RuntimeConfig is updated before the admin client is acquired below, so that connection
		// uses the newly supplied VCD settings.
		this.runtimeConfig.vcdUrl(vcdUrl);
		this.runtimeConfig.vcdThumbprint(vcdThumbprint);
		this.runtimeConfig.vcdUsername(vcdUsername);
		this.runtimeConfig.vcdPassword(vcdPassword);
		this.appConfig.load();
		this.appConfig.setProperty(VCD_URL, vcdUrl);
		this.appConfig.setProperty(VCD_THUMBPRINT, vcdThumbprint);
		this.appConfig.setProperty(VCD_USERNAME, vcdUsername);
		this.appConfig.setProperty(VCD_PASSWORD, encryptedPass);
		this.appConfig.save();

		// Attaches the admin client's user, org and access token to the current session under the
		// local site name.
		try (VcloudClient client = this.vcloudConnector.acquireAdmin();) {
			this.sessionService.extend(SessionHolder.get(), this.runtimeConfig.localSite(), new VcdSession(
					client.getUsername(),
					client.getOrgName(),
					client.getAccessToken()));
		}
		// Plugin installation and extension registration run last, after the connection and
		// session are in place.
		this.vcloudUiPluginInstaller.installC4Plugin();
		this.extensionService.register();
	}


	/**
	 * Configures LB address and port for tunneled connections.
	 *
	 * @param settings contains the LB address and port
	 */
	public void configureTunnelTcpBalancer(TunnelTcpBalancerInfo settings) {
		// Stores the balancer first. The balancer address then becomes the saved tunnel data
		// endpoint and is announced to the manager as its tunneling service.
		this.tunnelSettingsProvider.configureTunnelTcpBalancer(settings);

		final URI uri = UriHelper.mkUri(settings.address, settings.port.intValue());
		saveTunnelEndpoint(uri);
		try (ManagerClient mgr = this.managerConnector.acquireAdmin()) {
			mgr.registerTunnelingService(settings.address, settings.port);
		}
	}


	/**
	 * With a null id a new tunnel is added; otherwise the tunnel with that id is replaced and
	 * keeps its id. The saved settings, the data endpoint, the public endpoints and the manager
	 * registration are all updated. The new TunnelApiEndpoint is returned.
	 */
	public TunnelApiEndpoint registerTunnelService(String existingTunnelId, RegisterTunnelServiceRequest settings) {
		TunnelSettings tunSettings = runtimeConfig.tunnelSettings();
		List<TunnelApiEndpoint> endpoints = new ArrayList<>(tunSettings.tunnels);

		if (existingTunnelId == null) {
			// At most two tunnels may exist. Example: with two registered, a new registration
			// throws TooManyTunnelsException, but replacing one of them is still allowed.
			if (endpoints.size() >= 2) {
				throw new TooManyTunnelsException();
			}
		} else {
			boolean exists = endpoints
					.stream()
					.anyMatch(tun -> tun.id.equals(existingTunnelId));
			if (!exists) {
				throw new NotFoundException();
			}
			// The old entry is dropped so its replacement can be appended under the same id.
			endpoints = endpoints
					.stream()
					.filter(tun -> !tun.id.equals(existingTunnelId))
					.collect(Collectors.toList());
		}

		// The tunnel is registered before the data endpoint is chosen, because the first tunnel's
		// address and port come from this result.
		EndpointConfiguration tunEndpoints = tunnelRegistrar.register(settings);
		// Measured after removing a replaced entry, so replacing the only tunnel counts as first.
		boolean isFirst = endpoints.isEmpty();

		final String tunDataAddress;
		final int tunDataPort;
		// A lone tunnel carries data at its own address. Once a second tunnel exists, data goes
		// through the TCP balancer, which must already be configured or
		// TcpBalancerNotConfiguredException is thrown.
		if (isFirst) {
			tunDataAddress = tunEndpoints.tunnelAddress;
			tunDataPort = tunEndpoints.tunnelPort;
		}
		else {
			if (StringUtils.isBlank(tunSettings.tcpBalancerAddress)
					|| tunSettings.tcpBalancerPort == null) {
				throw new TcpBalancerNotConfiguredException();
			}
			tunDataAddress = tunSettings.tcpBalancerAddress;
			tunDataPort = tunSettings.tcpBalancerPort.intValue();
		}

		TunnelApiEndpoint result = new TunnelApiEndpoint(
				existingTunnelId == null ? UUID.randomUUID().toString() : existingTunnelId,
				settings.url,
				settings.certificate);
		endpoints.add(result);

		// Balancer values are kept only when more than one tunnel exists; registering the first
		// tunnel clears them.
		this.tunnelSettingsProvider.updateTunnelSettings(new TunnelSettings(
				isFirst ? null : tunSettings.tcpBalancerAddress,
				isFirst ? null : tunSettings.tcpBalancerPort,
				endpoints));

		final URI uri = UriHelper.mkUri(tunDataAddress, tunDataPort);
		saveTunnelEndpoint(uri);

		// The public mgmt address becomes the tunneled server name derived from the instance UUID,
		// and the public port becomes the chosen data port.
		com.vmware.h4.common.api.config.EndpointConfiguration cfg = this
				.getEndpoints()
				.configured
				.withPublicAddress(TunnelUtil.mkServerName(this.runtimeConfig.instanceUuid()))
				.withPublicPort(tunDataPort);
		// For the first tunnel only, the API public address and port are filled from the tunnel
		// when unset. A blank address, or a port that is null or at most 0, counts as unset.
		if (isFirst) {
			if (StringUtils.isBlank(cfg.apiPublicAddress)) {
				cfg = cfg.withApiPublicAddress(tunEndpoints.tunnelPublicAddress);
			}
			if (cfg.apiPublicPort == null || cfg.apiPublicPort.intValue() <= 0) {
				cfg = cfg.withApiPublicPort(tunEndpoints.tunnelPublicPort);
			}
		}
		updateEndpoints(cfg);

		// The manager learns the new data endpoint first; its admin-allow-from rules are then
		// recomputed from the updated tunnel list.
		try (ManagerClient mgr = this.managerConnector.acquireAdmin()) {
			mgr.registerTunnelingService(tunDataAddress, tunDataPort);
			tryPushAdminFrom(mgr);
		}

		return result;
	}

	public void unregisterTunnelService(String tunnelId) {
		TunnelSettings tunnelSettings = runtimeConfig.tunnelSettings();

		boolean exists = tunnelSettings.tunnels
				.stream()
				.anyMatch(tun -> tun.id.equals(tunnelId));
		if (!exists) {
			throw new NotFoundException();
		}

		// Copies the settings without the removed tunnel, keeping the balancer values for now.
		TunnelSettings newSettings = new TunnelSettings(
				tunnelSettings.tcpBalancerAddress,
				tunnelSettings.tcpBalancerPort,
				tunnelSettings.tunnels
						.stream()
						.filter(tun -> !tun.id.equals(tunnelId))
						.collect(Collectors.toList()));

		// With one tunnel or none left, the balancer values are cleared. With exactly one left,
		// the data endpoint and the manager registration point back at that tunnel's effective
		// endpoint, as in the first-tunnel case of registration.
		if (newSettings.tunnels.size() <= 1) {
			newSettings = new TunnelSettings(
					null,
					null,
					newSettings.tunnels);

			if (newSettings.tunnels.size() == 1) {
				EndpointConfiguration tunEndpoints = this
						.tunnelRegistrar
						.getEffectiveTunnelEndpoint(newSettings.tunnels.get(0).id);

				final URI uri = UriHelper.mkUri(tunEndpoints.tunnelAddress, tunEndpoints.tunnelPort.intValue());
				saveTunnelEndpoint(uri);
				try (ManagerClient mgr = this.managerConnector.acquireAdmin()) {
					mgr.registerTunnelingService(tunEndpoints.tunnelAddress, tunEndpoints.tunnelPort);
				}
			}
		}

		// The registrar drops the tunnel before the reduced settings are stored.
		this.tunnelRegistrar.unregister(tunnelId);
		this.tunnelSettingsProvider.updateTunnelSettings(newSettings);

		// With no tunnels left, the public address is reset only if it still equals the tunneled
		// server name. An address set to anything else is kept. The tunnel data endpoint is cleared
		// and the manager's tunneling service is then unregistered.
		if (newSettings.tunnels.isEmpty()) {
			saveTunnelEndpoint(null);
			String tunneledAddress = TunnelUtil.mkServerName(this.runtimeConfig.instanceUuid());
			com.vmware.h4.common.api.config.EndpointConfiguration cfg = this.getEndpoints().configured;
			if (tunneledAddress.equalsIgnoreCase(cfg.mgmtPublicAddress)) {
				cfg = cfg
						.withPublicAddress(null)
						.withPublicPort(null);
				this.updateEndpoints(RuntimeConfig.DEFAULT_MGMT_PORT, RuntimeConfig.DEFAULT_API_PORT, cfg);
			}

			try (ManagerClient mgr = this.managerConnector.acquireAdmin()) {
				mgr.unregisterTunnelingService();
			}
		}

		// Runs in every case, so the admin-allow-from rules follow the remaining tunnels, or just
		// allow-all when none remain.
		try (ManagerClient mgr = this.managerConnector.acquireAdmin()) {
			tryPushAdminFrom(mgr);
		}
	}


	@Override
	public ConfigureLsResponse setLookupServiceSso(ConfigureLsRequest request) {
		// A blank lookup-service URL is rejected with BadUserInput before the base class handles
		// the request.
		if (StringUtils.isBlank(request.url)) {
			throw new BadUserInput("url", request.url);
		}

		return super.setLookupServiceSso(request);
	}

	/**
	 * Applies the default mgmt and API ports through the three-argument override and refreshes the
	 * local peer. When tunneling is enabled, it also gives the registrar the effective API public
	 * address and port.
	 */
	public synchronized EndpointsInfo updateEndpoints(com.vmware.h4.common.api.config.EndpointConfiguration cfg) {
		log.debug("Updating endpoint configuration with {}", cfg);
		EndpointsInfo result = updateEndpoints(
				RuntimeConfig.DEFAULT_MGMT_PORT,
				RuntimeConfig.DEFAULT_API_PORT,
				cfg);

		this.peerService.updateLocalPeer();

		if (this.runtimeConfig.isTunnelingEnabled()) {
			this.tunnelRegistrar.updateTunnelPublicEndpoint(
					result.effective.apiPublicAddress,
					result.effective.apiPublicPort);
		}

		return result;
	}

	/**
	 * Both updateEndpoints methods lock this instance. Java monitors are reentrant, so the
	 * one-argument form can call this one while holding the lock. The result is read back through
	 * getEndpoints after the base update and the peer refresh.
	 */
	@Override
	public synchronized EndpointsInfo updateEndpoints(Integer defaultMgmtPort, Integer defaultApiPort,
			com.vmware.h4.common.api.config.EndpointConfiguration cfg) {
		super.updateEndpoints(defaultMgmtPort, defaultApiPort, cfg);
		this.peerService.updateLocalPeer();
		return getEndpoints();
	}

	public IsConfiguredResponse isConfigured() {
		// The site counts as configured once a non-blank local site name exists.
		return new IsConfiguredResponse(StringUtils.isNotBlank(this.runtimeConfig.localSite()));
	}

	public boolean isVcdRegistered() {
		// Goes through getConfig, so it may reload appConfig; any non-blank VCD URL counts as
		// registered.
		return StringUtils.isNotBlank(getConfig().vcdUrl);
	}

	@Override
	public void updateAdminAllowFrom(String adminAllowFrom) {
		// In the combined deployment role, admin access rules cannot be changed and
		// IllegalStateException is thrown instead.
		if (this.runtimeConfig.isCombined()) {
			log.error("Configuring admin access rules is not available when the combined deployment role is used.");
			throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("deployment.role", "combined");
		}

		super.updateAdminAllowFrom(adminAllowFrom);
	}

	public Set<UUID> getPvdcFilter() {
		// Stored ids are parsed back to UUIDs; an entry that is not a UUID makes UUID.fromString
		// throw IllegalArgumentException.
		return this.runtimeConfig.getPvdcFilter().stream()
			.map(f -> UUID.fromString(f)).collect(Collectors.toSet());
	}

	public void setPvdcFilter(Set<UUID> filter) {
		final Set<String> pvdcIds = filter.stream()
				.map(id -> id.toString())
				.collect(Collectors.toSet());
		this.runtimeConfig.setPvdcFilter(pvdcIds);
		this.appConfig.load();
		// Persisted as one comma-joined string in set iteration order; an empty set is stored as
		// an empty string.
		this.appConfig.setProperty(PVDC_FILTER_PROPERTY, String.join(",", pvdcIds));
		this.appConfig.save();
	}

	public void setDataEngineInfo(DataEngineInfo info) {
		// At least one data engine must stay enabled; turning both off throws
		// InvalidDataEngineConfigurationException and changes nothing.
		if (!info.h4dm && !info.hbrsrv) {
			throw new InvalidDataEngineConfigurationException();
		}
		this.runtimeConfig.setDataEngineInfo(info);
		this.appConfig.load();
		this.appConfig.setProperty(DATA_ENGINE_H4DM, info.h4dm);
		this.appConfig.setProperty(DATA_ENGINE_HBR, info.hbrsrv);
		this.appConfig.save();
	}

	public boolean isReplicationOwnerAdmin() {
		return this.runtimeConfig.isReplicationOwnerAdmin();
	}

	public void setReplicationOwnerAdmin(boolean replicationOwnerAdmin) {
		// Same pattern as the other setters: runtime value first, then appConfig is reloaded,
		// updated and saved.
		this.runtimeConfig.setReplicationOwnerAdmin(replicationOwnerAdmin);
		this.appConfig.load();
		this.appConfig.setProperty(REPLICATION_OWNER_ADMIN, replicationOwnerAdmin);
		this.appConfig.save();
	}

	public boolean isC2CAuthenticationAllowed() {
		return this.runtimeConfig.isC2CApiTokenAuthenticationAllowed();
	}

	public void setC2CAuthenticationAllowed(boolean allowed) {
		this.runtimeConfig.setC2CApiTokenAuthenticationAllowed(allowed);
		this.appConfig.load();
		this.appConfig.setProperty(C2C_API_TOKEN_AUTHENTICATION, allowed);
		this.appConfig.save();
	}

	@Override
	public boolean isSrcGuestCustSuppressed() {
		return this.runtimeConfig.isSrcGuestCustSuppressed();
	}

	public void setSrcGuestCustSuppressed(boolean guestCustSuppressed) {
		this.runtimeConfig.setSrcGuestCustSuppressed(guestCustSuppressed);
		this.appConfig.load();
		this.appConfig.setProperty(SRC_GUEST_CUST_SUPPRESSED, guestCustSuppressed);
		this.appConfig.save();
	}

	public SessionConfig getSessionConfiguration() {
		// Reports the session timeout and max age currently held by the security repository.
		return new SessionConfig(
				this.customSecurityRepo.sessionTimeout,
				this.customSecurityRepo.maxAge);
	}

	@Override
	public DataEngineInfo getDataEngineInfo() {
		return this.runtimeConfig.getDataEngineInfo();
	}

	/**
	 * Tries to push admin allow from rule set to the given manager.
	 * Ignores any errors that may occur.
	 *
	 * @param manager the target manager
	 */
	public void tryPushAdminFrom(ManagerClient manager) {

		// Automatic rules are pushed only outside the combined role and only when no explicit
		// admin-allow-from rules are configured. Any failure is logged and swallowed, so callers
		// never fail because of this step.
		if (this.runtimeConfig.isCombined()) {
			return;
		}

		if (!this.runtimeConfig.getAdminAllowFrom().isEmpty()) {
			return;
		}

		try {
			AdminAllowFromInfo adminAllowFrom = mkMultiTunnelAdminAllowFrom(
					this.runtimeConfig.tunnelSettings().tunnels);
			manager.setAdminAllowFrom(adminAllowFrom);
		}
		catch (Exception e) {
			log.warn("Set 'admin-allow-from' for the local manager failed; will retry later", e);
		}
	}

	/**
	 * Each tunnel URL's host is resolved to all its addresses, and each address gets a rule
	 * prefixed with "!". A host that cannot be resolved is logged and contributes no rules.
	 * ALLOW_ALL_RULE is appended last. Example: two tunnels whose hosts resolve to one address
	 * each give three rules. No tunnels give just the allow-all rule.
	 */
	public List<SourceIpAuthorizer.Rule> mkMultiTunnelAdminAllowFromRules(List<TunnelApiEndpoint> endpoints) {
		List<SourceIpAuthorizer.Rule> rules = endpoints
				.stream()
				.flatMap(endpoint -> {
					try {
						InetAddress[] addresses = InetAddress.getAllByName(UriHelper.mkUrl(endpoint.url).getHost());
						return Stream
								.of(addresses)
								.map(address -> new SourceIpAuthorizer.Rule("!" + address.getHostAddress()));
					}
					catch (UnknownHostException e) {
						log.error("Unable to resolve '{}'", endpoint.url, e);
						return Stream.empty();
					}
				})
				.collect(Collectors.toList());

		rules.add(SourceIpAuthorizer.ALLOW_ALL_RULE);
		return rules;
	}

	public AdminAllowFromInfo mkMultiTunnelAdminAllowFrom(List<TunnelApiEndpoint> endpoints) {
		// Renders the rule list into the text form carried by AdminAllowFromInfo.
		return new AdminAllowFromInfo(SourceIpAuthorizer.renderRules(mkMultiTunnelAdminAllowFromRules(endpoints)));
	}

	public ColdMigrationsConfig getColdMigrationFeatureConfig() {
		// Reports both whether cold migration is enabled and whether it has been configured.
		return new ColdMigrationsConfig(this.runtimeConfig.isColdMigrationFeatureEnabled(),
				this.runtimeConfig.isColdMigrationFeatureConfigured());
	}

	public void updateH4dmConfig(H4dmInfo h4dmInfo) {
		// A null h4dmInfo clears all four persisted keys. Otherwise the secret is encrypted before
		// storage, while runtimeConfig receives the object as given.
		this.runtimeConfig.setH4dmInfo(h4dmInfo);

		this.appConfig.load();
		this.appConfig.setProperty(H4DM_SNI, h4dmInfo == null ? null : h4dmInfo.sni);
		this.appConfig.setProperty(H4DM_URL, h4dmInfo == null ? null : h4dmInfo.url);
		this.appConfig.setProperty(H4DM_CERT, h4dmInfo == null ? null : h4dmInfo.cert);
		this.appConfig.setProperty(H4DM_SECRET, h4dmInfo == null ? null : this.secretKeeper.encrypt(h4dmInfo.secret));
		this.appConfig.save();
	}
}
