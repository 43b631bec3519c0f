/*
 * Exposes REST endpoints under /config that read and change the service configuration, covering
 * the local site, Cloud Director access and its UI plugin, LookupService, endpoints and several
 * feature settings. Reads go straight to ConfigService, the UI plugin installer, or a
 * ConfigProvider picked per site. The configuring and setting calls, apart from the two validation
 * checks and the cold-migrations update, all follow one pattern. They perform the change, then
 * post a management event carrying the result. On any exception they post the same event type
 * carrying the exception instead, and rethrow it. Site, VCD and LookupService configuration first
 * pass a license check read from RuntimeConfig.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.exceptions.ColdMigrationsFeatureNotEnabledException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.configuration.C2CApiTokenAuthenticationInfo;
import com.vmware.h4.cloud.api.model.configuration.CloudConfigResponse;
import com.vmware.h4.cloud.api.model.configuration.ColdMigrationsConfig;
import com.vmware.h4.cloud.api.model.configuration.ConfigureColdMigrationsRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.api.model.configuration.GuestCustomizationInfo;
import com.vmware.h4.cloud.api.model.configuration.ReplicationOwnerInfo;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.service.VcloudUiPluginInstaller;
import com.vmware.h4.cloud.service.config.ConfigProvider;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.SessionConfig;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.controller.BaseConfigController;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToRetrieveCertificateException;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller which helps to configure C4 Service.
 */
@RestController
public class ConfigController extends BaseConfigController {
   private static final Logger log = LoggerFactory.getLogger(ConfigController.class);

   /**
    * Supplies the license, tunneling and cold-migration feature flags that the handlers consult
    * before acting.
    */
   @Autowired
   protected RuntimeConfig runtimeConfig;
   /**
    * Used only when a certificate is fetched through the tunnel.
    */
   @Autowired
   protected TunnelConnector tunnelConnector;
   @Autowired
   protected VcloudUiPluginInstaller vcloudUiPluginInstaller;
   /**
    * Resolves a ConfigProvider from an optional site, so the data-engine and source guest
    * customization reads can target another site. Their setters, by contrast, always write through
    * the local configService.
    */
   @Autowired
   protected C4ProviderFactory<ConfigProvider> configProvider;
   @Autowired
   protected RtVmService rtVmService;
   /**
    * Creates the asynchronous task returned by the cold-migrations update.
    */
   @Autowired
   protected JobFactory jobFactory;
   /**
    * The same instances are handed to the base constructor and also kept here, so this class's
    * handlers call them directly.
    */
   private final ConfigService configService;
   private final ManagementEventsService eventsService;


   public ConfigController(ConfigService configService, ManagementEventsService eventsService) {
      super(configService, eventsService);
      this.configService = configService;
      this.eventsService = eventsService;
   }

   /**
    * Returns the service configuration.
    */
   @ApiOperation(nickname = "configure-get", value = "${config.get.summary}", notes = "${config.get.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/config")
   public ConfigResponse getConfig() {
      return configService.getConfig();
   }

   /**
    * Validates the VMware Cloud Director endpoint and credentials.
    */
   @RequestMapping(method = RequestMethod.POST, value = "/config/check-vcloud")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void validateVcdEndpoint(@Validated @RequestBody ConfigureVcdRequest request) {
      // Answers 204 with no body when the check passes; a failing check surfaces as whatever the
      // service throws, and no management event is posted for either outcome.
      configService.validateVcdEndpoint(request);
   }

   /**
    * Validates the site name of the request.
    */
   @RequestMapping(method = RequestMethod.POST, value = "/config/check-site-name")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void validateSiteName(@Validated @RequestBody ConfigureSiteRequest configRequest) {
      configService.validateSiteName(configRequest);
   }

   /**
    * Configures the local site.
    */
   @ApiOperation(nickname = "config-site", value = "${config.site.summary}", notes = "${config.site.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/config/site")
   public CloudConfigResponse configSite(@ApiParam(value = "Request to configure the local site.",
         example = "${configure.site.request.example}")
                                         @Validated @RequestBody ConfigureSiteRequest configRequest) {
      try {
         // Runs inside the try, so an unlicensed service also posts a failed configure-site event
         // before ServiceNotLicensedException propagates.
         checkLicense();

         // Declared final because the event lambda on the next line captures it.
         final CloudConfigResponse result = configService.configSite(configRequest);
         // Success events pass the result with a null error; the catch branch below passes a null
         // result and the exception instead.
         eventsService.postEvent(() -> eventsService.buildConfigureSiteEvent(configRequest, result, null));

         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildConfigureSiteEvent(configRequest, null, e));
         // Rethrowing the caught Exception needs no throws clause because of Java's precise
         // rethrow: the try body can only throw unchecked exceptions.
         throw e;
      }
   }

   /**
    * Configures VMware Cloud Director access.
    */
   @ApiOperation(nickname = "config-vcd", value = "${config.vcd.summary}", notes = "${config.vcd.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/config/vcloud")
   public CloudConfigResponse configVcd(
         @ApiParam(value = "VMware Cloud Director configuration request.",
               example = "${configure.vcd.request.example}")
         @Validated @RequestBody ConfigureVcdRequest configRequest) {
      try {
         // Same license, configure, event order as configSite, so a license failure is recorded as
         // a failed VCD configuration event.
         checkLicense();
         final CloudConfigResponse result = configService.configVcd(configRequest);
         eventsService.postEvent(() -> eventsService.buildConfigureVcdEvent(configRequest, result, null));

         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildConfigureVcdEvent(configRequest, null, e));
         throw e;
      }
   }

   /**
    * Installs the C4 plugin into the VMware Cloud Director UI.
    */
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @RequestMapping(method = RequestMethod.POST, value = "/config/vcloud/plugin")
   public void installVcdPlugin() {
      try {
         // No license check here, unlike site and VCD configuration; success answers 204.
         vcloudUiPluginInstaller.installC4Plugin();
         eventsService.postEvent(() -> eventsService.buildInstallVcdPluginEvent(null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildInstallVcdPluginEvent(e));
         throw e;
      }
   }

   /**
    * Uninstalls C4 plugins from the VMware Cloud Director UI.
    */
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @RequestMapping(method = RequestMethod.DELETE, value = "/config/vcloud/plugin")
   public void uninstallVcdPlugin() {
      try {
         // Removes the C4 plugins (plural) from the UI and records the outcome as an uninstall
         // event; any exception is rethrown after the failure event is posted.
         vcloudUiPluginInstaller.uninstallC4Plugins();
         eventsService.postEvent(() -> eventsService.buildUninstallVcdPluginEvent(null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildUninstallVcdPluginEvent(e));
         throw e;
      }
   }

   /**
    * Returns the plugin status.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/config/vcloud/plugin")
   public UiPluginStatus vcdPluginStatus() {
      return vcloudUiPluginInstaller.checkPluginStatus();
   }

   /**
    * Configures the vSphere LookupService used for single sign-on.
    */
   @ApiOperation(nickname = "configure-set-lookup-service",
         value = "${config.setLookupService.summary}", notes = "${config.setLookupService.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/config/lookup-service")
   public ConfigureLsResponse setLookupServiceSso(
      @ApiParam(value = "Configure LookupService request.", example = "${configure.ls.request.example}")
      @Validated @RequestBody ConfigureLsRequest request) {
      try {
         // A license failure is posted as a failed LookupService event before it propagates.
         checkLicense();
         final ConfigureLsResponse result = configService.setLookupServiceSso(request);
         eventsService.postEvent(() -> eventsService.buildSetLookupServiceEvent(request, result, null));

         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetLookupServiceEvent(request, null, e));
         throw e;
      }
   }

   /**
    * Get C4 service endpoint configuration.
    */
   @ApiOperation(nickname = "configure-get-endpoints",
         value = "${config.getEndpoints.summary}", notes = "${config.getEndpoints.notes}")
   @RequestMapping(method = RequestMethod.GET, value = "/config/endpoints")
   public EndpointsInfo getEndpointConfig() {
      return configService.getEndpoints();
   }

   /**
    * Set C4 service endpoint configuration.
    */
   @ApiOperation(nickname = "configure-update-endpoints",
         value = "${config.updateEndpoints.summary}", notes = "${config.updateEndpoints.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/config/endpoints")
   public EndpointsInfo updateEndpointConfig(
      @ApiParam(value = "Update endpoint configuration request.",
            example = "${endpoint.configuration.example}")
      @Validated @RequestBody EndpointConfiguration endpointConfiguration) {
      try {
         // Endpoint updates skip the license check and return the endpoint state reported by the
         // service after the update.
         EndpointsInfo result = configService.updateEndpoints(endpointConfiguration);
         eventsService.postEvent(
                 () -> eventsService.buildUpdateEndpointConfigEvent(endpointConfiguration, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildUpdateEndpointConfigEvent(endpointConfiguration, null, e));
         throw e;
      }
   }

   /**
    * Retrieves the certificate of the given URL, through the tunnel when tunneling is enabled
    * and requested.
    */
   @RequestMapping(method = RequestMethod.GET, value = "/config/remote-certificate", params = "viaTunnel")
   public QueryCertificateResponse getCertificateViaTunnel(
      @RequestParam String url, @RequestParam(defaultValue = "false") boolean viaTunnel) {

      // The tunnel is used only when both conditions hold. For example, viaTunnel=true with
      // tunneling disabled still fetches directly through the base getCertificate. Because of
      // params = "viaTunnel", requests without that parameter do not match this mapping.
      return runtimeConfig.isTunnelingEnabled() && viaTunnel
         ? getCertificateFromTunnel(url)
         : super.getCertificate(url);
   }

   /**
    * Returns the admin-allow-from setting.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/config/admin-allow-from")
   public AdminAllowFromInfo getAdminAllowFrom() {
      // Wraps the service's raw value in AdminAllowFromInfo for the response; the setter below
      // reads the same adminAllowFrom field back out.
      return new AdminAllowFromInfo(configService.getAdminAllowFrom());
   }

   /**
    * Updates the admin-allow-from setting.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/config/admin-allow-from")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setAdminAllowFrom(@RequestBody AdminAllowFromInfo adminAllowFrom) {
      try {
         // Only the adminAllowFrom field reaches the service, while the event records the whole
         // request object.
         configService.updateAdminAllowFrom(adminAllowFrom.adminAllowFrom);
         eventsService.postEvent(() -> eventsService.buildSetAdminAllowedFromEvent(adminAllowFrom, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetAdminAllowedFromEvent(adminAllowFrom, e));
         throw e;
      }
   }

   /**
    * Get the provider VDC filter configured for replication.
    */

   @H4RequestMapping(method = RequestMethod.GET, value = "/config/pvdc-filter")
   public Set<UUID> getPvdcFilter() {
      // The filter is a set of provider VDC identifiers; an empty set is returned as an empty JSON
      // array.
      return configService.getPvdcFilter();
   }

   /**
    * Set the provider VDC filter configured for replication.
    */

   @H4RequestMapping(method = RequestMethod.POST, value = "/config/pvdc-filter")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setPvdcFilter(@RequestBody Set<UUID> pvdcFilter) {
      try {
         // The body is a JSON array of UUIDs; duplicates collapse when it is bound to the Set, so
         // the service receives each identifier once.
         configService.setPvdcFilter(pvdcFilter);
         eventsService.postEvent(() -> eventsService.buildSetPvdcFilterEvent(pvdcFilter, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetPvdcFilterEvent(pvdcFilter, e));
         throw e;
      }
   }

   /**
    * Returns Data engine information of the given or the local site.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/config/data-engine")
   public DataEngineInfo getDataEngineInfo(@RequestParam Optional<String> site) {
      // An absent site arrives as an empty Optional, which provider(site) resolves to the local
      // site's provider.
      return configProvider.provider(site).getDataEngineInfo();
   }

   /**
    * Set the Data engine information.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/config/data-engine")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setDataEngineInfo(@RequestBody DataEngineInfo info) {
      try {
         // Writes only the local configuration; there is no site parameter here, unlike the
         // matching read.
         configService.setDataEngineInfo(info);
         eventsService.postEvent(() -> eventsService.buildSetDataEngineInfo(info, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetDataEngineInfo(info, e));
         throw e;
      }
   }

   /**
    * Returns whether the system administrator is the replication owner.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/config/replication-owner")
   public ReplicationOwnerInfo getReplicationOwnerAdmin() {
      // Wraps the service's boolean in ReplicationOwnerInfo; the setter reads
      // replicationOwnerAdmin back out.
      return new ReplicationOwnerInfo(configService.isReplicationOwnerAdmin());
   }

   /**
    * Configure whether the system administrator is the replication owner.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/config/replication-owner")
   public void setReplicationOwnerAdmin(@RequestBody ReplicationOwnerInfo ownerInfo) {
      // Without @ResponseStatus, this void handler answers 200 with an empty body rather than the
      // 204 used by most other setters.
      try {
         configService.setReplicationOwnerAdmin(ownerInfo.replicationOwnerAdmin);
         eventsService.postEvent(() -> eventsService.buildSetReplicationOwnerAdminEvent(ownerInfo, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetReplicationOwnerAdminEvent(ownerInfo, e));
         throw e;
      }
   }

   /**
    * Returns whether C2C authentication via ApiToken is allowed.
    */
   @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/config/c2c-api-token-authentication")
   public C2CApiTokenAuthenticationInfo getC2CApiTokenAuthentication() {
      // Wraps the service flag in C2CApiTokenAuthenticationInfo; the setter passes its allowed
      // field back to the service.
      return new C2CApiTokenAuthenticationInfo(configService.isC2CAuthenticationAllowed());
   }

   /**
    * Configure whether C2C authentication via ApiToken is allowed.
    */
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/config/c2c-api-token-authentication")
   public void setC2CApiTokenAuthentication(@RequestBody C2CApiTokenAuthenticationInfo info) {
      try {
         // Only the allowed flag is stored, while the event records the whole info object.
         configService.setC2CAuthenticationAllowed(info.allowed);
         eventsService.postEvent(() -> eventsService.buildSetC2CApiTokenAuthentication(info, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetC2CApiTokenAuthentication(info, e));
         throw e;
      }
   }

   /**
    * Returns source gc suppressed information.
    */
   @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/config/source-gc-suppressed")
   public GuestCustomizationInfo getSrcGuestCustSuppressed(@RequestParam Optional<String> site) {
      // Like the data-engine read, the site parameter selects which site's provider answers;
      // omitting it targets the local site.
      return new GuestCustomizationInfo(configProvider.provider(site).isSrcGuestCustSuppressed());
   }

   /**
    * Configure source gc suppressed.
    */
   @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/config/source-gc-suppressed")
   public void setSrcGuestCustSuppressed(@RequestBody GuestCustomizationInfo guestCustInfo) {
      // Local write only; this void handler has no @ResponseStatus and so answers 200.
      try {
         configService.setSrcGuestCustSuppressed(guestCustInfo.srcGuestCustSuppressed);
         eventsService.postEvent(() -> eventsService.buildSetSrcGuestCustSuppressedEvent(guestCustInfo, null));
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildSetSrcGuestCustSuppressedEvent(guestCustInfo, e));
         throw e;
      }
   }

   /**
    * Get the session configuration of the C4 service.
    */
   @RequestMappingVer46Plus(
      method = RequestMethod.GET,
      value = "/config/session"
   )
   public SessionConfig getSessionConfiguration() {
      return configService.getSessionConfiguration();
   }


   /**
    * Reads the current cold-migrations configuration; unlike the update below, it is not gated by
    * the feature flag.
    */
   @RequestMappingVer47Plus(value = "/config/cold-migrations", method = RequestMethod.GET)
   public ColdMigrationsConfig getColdMigrationsConfig() {
      return configService.getColdMigrationFeatureConfig();
   }

   /**
    * Answers 202 with a task rather than the final configuration. No management event is posted
    * for this call.
    */
   @RequestMappingVer47Plus(value = "/config/cold-migrations", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<ColdMigrationsConfig> updateColdMigrationsConfig(
      @RequestBody @Validated ConfigureColdMigrationsRequest config) {
      // Checked before any job is created, so with the feature disabled the request fails
      // immediately and nothing is reconfigured.
      if (!runtimeConfig.isColdMigrationFeatureEnabled()) {
         throw new ColdMigrationsFeatureNotEnabledException();
      }

      return jobFactory.reconfigureColdMigrationsFeature(config);
   }

   /**
    * Any failure from the tunnel call is logged with its cause and replaced by
    * FailedToRetrieveCertificateException, which carries only the URL.
    */
   private QueryCertificateResponse getCertificateFromTunnel(String url) {
      try {
         return tunnelConnector.forAny(tunnel -> tunnel.getCertificate(url));
      } catch (Exception e) {
         log.error("The tunnel is unable to retrieve the certificate", e);
         throw new FailedToRetrieveCertificateException(url);
      }
   }

   /**
    * Throws before any configuration is touched; callers invoke it inside their try blocks so a
    * failed check is also posted as a failed event.
    */
   private void checkLicense() {
      if (!runtimeConfig.isLicensed()) {
         log.error("The service is not licensed. Provide a valid license key and try again.");
         throw new ServiceNotLicensedException();
      }
   }
}
