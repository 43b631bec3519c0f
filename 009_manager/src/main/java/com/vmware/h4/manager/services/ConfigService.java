/*
 * Keeps the manager's configuration in step across the cached RuntimeConfig, the stored
 * application properties, the peer repository and the local replicators. Most setters update the
 * cached value, reload the properties, write the changed keys and save them. Site and endpoint
 * changes then re-publish this instance's peer record through updateLocalPeer, which also resets
 * tunnel routes when tunneling is on. Tunneling, admin allow-from and lookup-service changes are
 * then sent to local replicators one at a time. Each replicator client is closed after its call,
 * and a failure is logged for that replicator so the loop goes on to the rest.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.SessionConfig;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.service.MgmtConfigService;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.common.util.CertificateRetriever;
import com.vmware.h4.common.util.SiteNameValidator;
import com.vmware.h4.exceptions.common.SiteAlreadyConfiguredException;
import com.vmware.h4.manager.api.ManagerConfigResponse;
import com.vmware.h4.manager.api.PlainLwdAllowed;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.replicator.ReplicatorService;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.http.UriHelper;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Only configureSite, setPlainLwdAllowed and updateEndpoints are synchronized on this bean, so
 * only those writes are kept from interleaving with each other inside one process.
 */
@Service
public class ConfigService extends MgmtConfigService {
   private final static Logger log = LoggerFactory.getLogger(ConfigService.class);

   protected final RuntimeConfig runtimeConfig;
   protected final ReplicatorConnector replicatorConnector;
   protected final ReplicatorRepo replicatorRepo;
   protected final SiteNameValidator siteNameValidator;
   protected final ReplicatorService replicatorService;
   protected final PeerRepo peerRepo;
   protected final RouteManager routeManager;
   protected final TunnelConnector tunnelConnector;
   protected final SecretKeeper secretKeeper;
   protected final CustomSecurityRepo customSecurityRepo;

   /**
    * Property keys for the SSO admin user and its encrypted password; clearing writes empty
    * strings under them instead of removing them.
    */
   public static final String SSO_USERNAME_PROPERTY = "sso.user";
   public static final String SSO_PASSWORD_PROPERTY = "sso.pass";

   public ConfigService(AppConfig appConfig, AppliancePasswordHelper passwordHelper, HashUtil hashUtil, RuntimeConfig runtimeConfig, CertificateRetriever certRetriever, ReplicatorConnector replicatorConnector, ReplicatorRepo replicatorRepo, SimpleContext ctx, SiteNameValidator siteNameValidator, ReplicatorService replicatorService, PeerRepo peerRepo, RouteManager routeManager, TunnelConnector tunnelConnector, SecretKeeper secretKeeper, CustomSecurityRepo customSecurityRepo) {
      super(runtimeConfig, appConfig, passwordHelper, hashUtil, certRetriever, ctx);
      this.runtimeConfig = runtimeConfig;
      this.replicatorConnector = replicatorConnector;
      this.replicatorRepo = replicatorRepo;
      this.siteNameValidator = siteNameValidator;
      this.replicatorService = replicatorService;
      this.peerRepo = peerRepo;
      this.routeManager = routeManager;
      this.tunnelConnector = tunnelConnector;
      this.secretKeeper = secretKeeper;
      this.customSecurityRepo = customSecurityRepo;
   }


   /**
    * Sets the local site name and returns the refreshed configuration view. Sending the same name
    * again is accepted and repeats the validation, save and peer update.
    */
   public synchronized ManagerConfigResponse configureSite(String site) {
      // NOTE: there's a possibility the site name validation code does not survive a database
      // configuration change (across runtime instances), besides there's no distributed lock
      // so this might happen even in a single configuration node.

      if (runtimeConfig.isLocalSiteConfigured() && !runtimeConfig.isLocalSite(site)) {
         throw new SiteAlreadyConfiguredException();
      }

      // Validation runs before anything is written to the properties or the runtime cache.
      siteNameValidator.validateSiteName(site);

      // Reloading first means the save writes the site key on top of the currently stored
      // properties, not an older in-memory copy.
      appConfig.load();

      appConfig.setProperty("site", site);

      appConfig.save();

      // Must come before updateLocalPeer, which reads the site name from runtimeConfig rather than
      // from the argument.
      runtimeConfig.localSite(site);

      updateLocalPeer();

      return getConfig();
   }

   /**
    * Uses the URL and thumbprint of the live lookup-service gateway if there is one, and otherwise
    * the stored ls.url and ls.thumbprint. Blank values (null, empty or whitespace) are reported as
    * null, and the last two response fields are always null.
    */
   public ManagerConfigResponse getConfig() {
      String lsUrl;
      String lsThumbprint;
      if (runtimeConfig.lsGateway() == null) {
         appConfig.load();
         lsUrl = (String) appConfig.getProperty("ls.url");
         lsThumbprint = (String) appConfig.getProperty("ls.thumbprint");
      } else {
         lsUrl = runtimeConfig.lsGateway().getLsUrl();
         lsThumbprint = runtimeConfig.lsGateway().getLsThumbprint();
      }

      return new ManagerConfigResponse(
            runtimeConfig.instanceUuid(),
            runtimeConfig.localSite(),
            StringUtils.isBlank(lsUrl) ? null : lsUrl,
            StringUtils.isBlank(lsThumbprint) ? null : lsThumbprint,
            null,
            null);
   }

   public PlainLwdAllowed isPlainLwdAllowed() {
      return new PlainLwdAllowed(runtimeConfig.isPlainLwdAllowed());
   }

   /**
    * The cached flag is set before it is persisted. The result is read back from runtimeConfig,
    * not copied from the request.
    */
   public synchronized PlainLwdAllowed setPlainLwdAllowed(PlainLwdAllowed plainLwdAllowed) {
      runtimeConfig.setPlainLwdAllowed(plainLwdAllowed.plainLwdAllowed);
      appConfig.load();
      appConfig.setProperty("lwd.allow.plain.traffic", plainLwdAllowed.plainLwdAllowed);
      appConfig.save();

      return isPlainLwdAllowed();
   }

   /**
    * Points the public management endpoint at a tunnel server name derived from the instance UUID,
    * on the tunnel port. All other configured endpoint settings are kept. It goes through this
    * class's updateEndpoints, so the peer record is re-published before the tunnel URI is stored
    * and each local replicator is asked to register with the tunnel.
    */
   public void enableTunneling(String tunnelAddress, int tunnelPort) {
      EndpointConfiguration cfg = getEndpoints().configured
            .withPublicAddress(TunnelUtil.mkServerName(runtimeConfig.instanceUuid()))
            .withPublicPort(tunnelPort);

      updateEndpoints(RuntimeConfig.DEFAULT_MGMT_PORT, MgmtRuntimeConfigBase.DEFAULT_API_PORT, cfg);
      saveTunnelEndpoint(UriHelper.mkUri(tunnelAddress, tunnelPort));

      forLocalReplicators(rtr -> rtr.registerTunnelingService(tunnelAddress, tunnelPort));
   }

   public void disableTunneling() {
      String tunneledAddress = TunnelUtil.mkServerName(runtimeConfig.instanceUuid());
      EndpointConfiguration cfg = getEndpoints().configured;
      // The public address and port are cleared only while they still hold the tunnel server name,
      // compared case-insensitively. A different public address is left as it is.
      if (tunneledAddress.equalsIgnoreCase(cfg.mgmtPublicAddress)) {
         cfg = cfg
               .withPublicAddress(null)
               .withPublicPort(null);

         updateEndpoints(RuntimeConfig.DEFAULT_MGMT_PORT, MgmtRuntimeConfigBase.DEFAULT_API_PORT, cfg);
      }

      // The stored tunnel endpoint and the replicators' registrations are cleared whether or not
      // the endpoint was reset.
      saveTunnelEndpoint(null);

      forLocalReplicators(rtr -> rtr.unregisterTunnelingService());
   }

   /**
    * The cache gets the credentials as given, but the stored password is first encrypted with
    * secretKeeper. The argument must not be null, since its fields are read.
    */
   public void storeSsoAdminCredentials(SsoCredentials ssoAdminCredentials) {
      runtimeConfig.updateSsoAdminCredentials(ssoAdminCredentials);
      appConfig.load();
      appConfig.setProperty(SSO_USERNAME_PROPERTY, ssoAdminCredentials.ssoUser);
      appConfig.setProperty(SSO_PASSWORD_PROPERTY, secretKeeper.encrypt(ssoAdminCredentials.ssoPassword));
      appConfig.save();
   }

   /**
    * The cache holds null afterwards, while the stored keys hold empty strings.
    */
   public void clearSsoAdminCredentials() {
      runtimeConfig.updateSsoAdminCredentials(null);
      appConfig.load();
      appConfig.setProperty(SSO_USERNAME_PROPERTY, "");
      appConfig.setProperty(SSO_PASSWORD_PROPERTY, "");
      appConfig.save();
   }

   public SessionConfig getSessionConfiguration() {
      return new SessionConfig(customSecurityRepo.sessionTimeout, customSecurityRepo.maxAge);
   }

   /**
    * Runs op on each replicator the repository returns for the local site. A non-null LwdSettings
    * result is passed to replicatorService for that replicator id. Failures are caught at three
    * levels: op failing skips the settings step, the settings step failing is logged, and an
    * acquire or close failure is logged as the replicator being offline.
    */
   protected void forLocalReplicators(Function<ReplicatorClient, LwdSettings> op) {
      List<ReplicatorInfo> localReplicators = replicatorRepo.findByOwnerAndSite("", runtimeConfig.localSite(), true);
      for (ReplicatorInfo replicator : localReplicators) {
         try (ReplicatorClient rtr = replicatorConnector.acquire(replicator)) {

            LwdSettings lwdSettings = null;

            // Its own try, so an op failure still closes the client and lets the settings step see
            // null.
            try {
               lwdSettings = op.apply(rtr);
            } catch (Exception e) {
               log.error("Tunneling management operation failure for replicator: " + replicator, e);
            }

            try {
               if (lwdSettings != null) {
                  replicatorService.onLwdSettingsReceived(replicator.id, lwdSettings);
               }
            } catch (Exception e) {
               log.error("Failed to process replicator's lwdSettings: " + lwdSettings, e);
            }

         } catch (Exception e) {
            log.error("Replicator {} appears to be offline; can't perform the management operation ", replicator, e);
         }
      }
   }

   /**
    * Same replicator lookup as forLocalReplicators. Each failure is logged at warn level without
    * the exception, and there is no retry.
    */
   protected void propagateAdminAllowFrom(AdminAllowFromInfo adminAllowFrom) {
      List<ReplicatorInfo> localReplicators = replicatorRepo.findByOwnerAndSite("", runtimeConfig.localSite(), true);
      for (ReplicatorInfo replicator : localReplicators) {
         try (ReplicatorClient rtr = replicatorConnector.acquire(replicator)) {
            rtr.setAdminAllowFrom(adminAllowFrom);
         } catch (Exception e) {
            //TODO: update the replicator state if the replicator is inaccessible.
            log.warn("Couldn't propagate {} for {}", adminAllowFrom, replicator);
         }
      }
   }

   /**
    * The base class applies the change first; if it throws, no replicator is touched. Each online
    * local replicator then gets a new request carrying only the URL and thumbprint. The base
    * response is returned even when some replicators fail.
    */
   @Override
   public ConfigureLsResponse setLookupServiceSso(ConfigureLsRequest request) {
      ConfigureLsResponse response = super.setLookupServiceSso(request);

      for (ReplicatorInfo replicatorInfo : replicatorRepo.findOnlineLocalReplicators()) {
         log.info("Setting LS for replicator {} with id {}", replicatorInfo.apiUrl, replicatorInfo.id);
         try (ReplicatorClient replicator = replicatorConnector.acquire(replicatorInfo)) {
            replicator.setLookupService(new ConfigureLsRequest(request.url, request.thumbprint));
         } catch (Exception e) {
            log.warn("Couldn't update the LS of replicator " + replicatorInfo.id);
         }
      }

      return response;
   }

   public IsConfiguredResponse isConfigured() {
      return new IsConfiguredResponse(true); // always return 'true', since there is only one configuration
   }

   /**
    * After the base class stores the endpoints, the peer record is re-published so its public URIs
    * match. The endpoints are then read back.
    */
   @Override
   public synchronized EndpointsInfo updateEndpoints(Integer defaultMgmtPort, Integer defaultApiPort, EndpointConfiguration cfg) {
      super.updateEndpoints(defaultMgmtPort, defaultApiPort, cfg);

      updateLocalPeer();

      return getEndpoints();
   }

   @Override
   public void updateAdminAllowFrom(String adminAllowFrom) {
      super.updateAdminAllowFrom(adminAllowFrom);

      if (runtimeConfig.isV2V()) {
         // do nothing and wait instead for replicators to fetch new info from the manager
      } else {
         propagateAdminAllowFrom(new AdminAllowFromInfo(adminAllowFrom));
      }
   }

   /**
    * Unlike the fan-out methods, failures to acquire or call the replicator reach the caller; the
    * client is closed after one call.
    */
   public H4dmInfo getH4dmInfo(UUID replicatorId) {
      try (ReplicatorClient client = replicatorConnector.acquire(replicatorId)) {
         return client.getH4dmInfo();
      }
   }

   /**
    * Upserts this instance's peer entry from the cached site, public management and API URIs, and
    * SHA-256 thumbprint. The public ports must be non-null, since they are unboxed with intValue.
    */
   private void updateLocalPeer() {
      peerRepo.addOrUpdatePeer(
            runtimeConfig.instanceUuid(),
            runtimeConfig.localSite(),
            UriHelper.mkUri(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort().intValue()).toString(),
            UriHelper.mkUri(runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort().intValue()).toString(),
            runtimeConfig.getLocalSha256Thumbprint(),
            "",
            true,
            "4.7",
            runtimeConfig.isProviderDeployment());

      // Tunnel routes are reset only while tunneling is enabled; the tunnel client is closed right
      // after.
      if (!runtimeConfig.isTunnelingEnabled()) return;

      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         routeManager.resetLocalRoutes(tunnel);
      }
   }
}
