/*
 * REST endpoints for manager configuration: site, lookup service and SSO, endpoints, tunnels,
 * traffic shaping, allowed vCenters, session, admin-allow-from and H4DM. Most handlers that change
 * state share one shape: they call a service, post an event built from the request plus either the
 * result or the caught exception, then rethrow the exception. Read endpoints and a few setters
 * (credential check, admin-allow-from, H4DM) post no event. Two state-changing calls first check
 * the license through checkLicense().
 */
package com.vmware.h4.manager.controller;

import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.ConfigureLsWithCredentialsRequest;
import com.vmware.h4.common.api.EnableTunnelRequest;
import com.vmware.h4.common.api.SessionConfig;
import com.vmware.h4.common.api.ValidateCredentialsRequest;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.EndpointsInfo;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.controller.BaseConfigController;
import com.vmware.h4.common.model.configuration.TunnelServicesResponse;
import com.vmware.h4.common.service.AbstractSsoGroupsService;
import com.vmware.h4.common.tunnel.TrafficShapingService;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;
import com.vmware.h4.manager.api.AllowedVcentersRequest;
import com.vmware.h4.manager.api.ConfigureSiteRequest;
import com.vmware.h4.manager.api.ManagerConfigResponse;
import com.vmware.h4.manager.api.PlainLwdAllowed;
import com.vmware.h4.manager.api.SiteAllowed;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.services.AllowedVcentersService;
import com.vmware.h4.manager.services.ConfigService;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.va.net.AdapterInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"configs"})
@RestController
public class ConfigController extends BaseConfigController {

   private static final Logger log = LoggerFactory.getLogger(ConfigController.class);

   protected final ConfigService configService;
   protected final RuntimeConfig runtimeConfig;
   protected final TrafficShapingService trafficShapingService;
   protected final AllowedVcentersService allowedVcentersService;
   protected final AbstractSsoGroupsService ssoGroupsService;
   protected final ManagementEventsService eventsService;
   protected final JobFactory jobFactory;

   public ConfigController(
         ConfigService configService,
         RuntimeConfig runtimeConfig,
         TrafficShapingService trafficShapingService,
         AllowedVcentersService allowedVcentersService,
         AbstractSsoGroupsService ssoGroupsService,
         ManagementEventsService eventsService,
         JobFactory jobFactory) {
      // The base controller also receives configService and eventsService. The same instances are
      // then kept in this class's own fields.
      super(configService, eventsService);
      this.configService = configService;
      this.runtimeConfig = runtimeConfig;
      this.trafficShapingService = trafficShapingService;
      this.allowedVcentersService = allowedVcentersService;
      this.ssoGroupsService = ssoGroupsService;
      this.eventsService = eventsService;
      this.jobFactory = jobFactory;
   }

   @ApiOperation(
         nickname = "configure-get",
         value = "${config.get.summary}",
         notes = "${config.get.notes}")
   @RequestMapping(method = GET, value = "/config")
   public ManagerConfigResponse getConfig() {
      return configService.getConfig();
   }

   @RequestMapping(method = GET, value = "/config/plain-lwd")
   public PlainLwdAllowed isPlainLwdAllowed() {
      return configService.isPlainLwdAllowed();
   }

   @RequestMapping(method = POST, value = "/config/plain-lwd")
   public PlainLwdAllowed setPlainLwdAllowed(@Validated @RequestBody PlainLwdAllowed plainLwdAllowed) {
      // On success the event carries the result and a null error. On failure it carries a null
      // result and the exception, so one event builder covers both outcomes.
      try {
         PlainLwdAllowed result = configService.setPlainLwdAllowed(plainLwdAllowed);
         eventsService.postEvent(
            () -> eventsService.buildSetPlainLwdAllowedEvent(plainLwdAllowed, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildSetPlainLwdAllowedEvent(plainLwdAllowed, null, e));
         throw e;
      }
   }

   @ApiOperation(
         nickname = "configure-site",
         value = "${config.site.summary}",
         notes = "${config.site.notes}")
   @RequestMapping(method = POST, value = "/config/site")
   public ManagerConfigResponse updateSite(
         @ApiParam(value = "Configure site request.",
                   example = "${configure.site.request.example}")
         @Validated @RequestBody ConfigureSiteRequest request) {
      try {
         // The license check runs inside the try, so a ServiceNotLicensedException also produces a
         // failure event before it propagates. configureSite is then never reached.
         checkLicense();
         ManagerConfigResponse result = configService.configureSite(request.site);
         eventsService.postEvent(
            () -> eventsService.buildConfigureSiteEvent(request, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildConfigureSiteEvent(request, null, e));
         throw e;
      }
   }

   @ApiOperation(
         nickname = "configure-set-ls",
         value = "${config.setLs.summary}",
         notes = "${config.setLs.notes}")
   @RequestMapping(method = POST, value = "/config/lookup-service")
   public ConfigureLsResponse setLookupServiceSso(
         @ApiParam(value = "Configure the LookupService request.",
                   example = "${configure.setLsWithCredentials.request.example}")
         @Validated @RequestBody ConfigureLsWithCredentialsRequest request) {
      try {
         checkLicense();
         // In V2V mode the request must carry an SSO user and password. A missing object, user or
         // password throws BadUserInput before anything is validated or changed.
         if (runtimeConfig.isV2V()) {
            if (request.ssoAdminCredentials == null
               || request.ssoAdminCredentials.ssoUser == null
               || request.ssoAdminCredentials.ssoPassword == null) {
               throw new BadUserInput("ssoAdminCredentials", null);
            }

            // Credentials are checked against the request's URL and thumbprint before the lookup
            // service is set. If validation throws, no configuration change happens.
            configService.validateSsoAdminCredentials(
               new ValidateCredentialsRequest(request.url,
                                              request.thumbprint,
                                              request.ssoAdminCredentials.ssoUser,
                                              request.ssoAdminCredentials.ssoPassword));
         }

         // Outside V2V mode, ssoAdminCredentials is never read, so it may be absent.
         ConfigureLsResponse response = configService.setLookupServiceSso(request);

         // The credentials are already validated, so they should get stored.
         if (runtimeConfig.isV2V()) {
            // Credentials are stored and SSO groups are created only after setLookupServiceSso has
            // returned. If that call throws, neither step runs.
            configService.storeSsoAdminCredentials(request.ssoAdminCredentials);
            ssoGroupsService.createSsoGroups(request.ssoAdminCredentials.ssoUser,
                                             request.ssoAdminCredentials.ssoPassword);
         }
         eventsService.postEvent(
            () -> eventsService.buildSetLookupServiceEvent(request, response, null));
         return response;
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildSetLookupServiceEvent(request, null, e));
         throw e;
      }
   }

   @ApiOperation(
         nickname = "configure-unset-ls",
         value = "${config.unsetLs.summary}",
         notes = "${config.unsetLs.notes}")
   @H4RequestMapping(method = DELETE, value = "/config/lookup-service")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void unsetLookupService() {
      try {
         if (runtimeConfig.isV2V()) {
            // Stored SSO admin credentials are cleared before the lookup service is unset. If
            // clearing throws, the lookup service stays configured and a failure event is posted.
            configService.clearSsoAdminCredentials();
         }
         configService.unsetLookupService();
         eventsService.postEvent(
            () -> eventsService.buildUnsetLookupServiceEvent(null));
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildUnsetLookupServiceEvent(e));
         throw e;
      }
   }

   @RequestMapping(method = GET, value = "/config/endpoints")
   public EndpointsInfo getEndpointConfig() {
      return configService.getEndpoints();
   }

   @RequestMapping(method = POST, value = "/config/endpoints")
   public EndpointsInfo updateEndpointConfig(@Validated @RequestBody EndpointConfiguration endpointConfiguration) {
      try {
         // The service receives the default management port and the default API port constants
         // together with the requested configuration.
         EndpointsInfo result = configService.updateEndpoints(RuntimeConfig.DEFAULT_MGMT_PORT, MgmtRuntimeConfigBase.DEFAULT_API_PORT, endpointConfiguration);
         eventsService.postEvent(
            () -> eventsService.buildUpdateEndpointConfigEvent(endpointConfiguration, result, null));
         return result;
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildUpdateEndpointConfigEvent(endpointConfiguration, null, e));
         throw e;
      }
   }

   @RequestMapping(method = POST, value = "/config/tunnel")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void enableTunnel(@Validated @RequestBody EnableTunnelRequest request) {
      try {
         configService.enableTunneling(request.tunnelAddress, request.tunnelPort);
         eventsService.postEvent(
            () -> eventsService.buildRegisterTunnelEvent(request, null));
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildRegisterTunnelEvent(request, e));
         throw e;
      }
   }

   /* Shape outgoing traffic for data transfers. */

   @H4RequestMapping(
         method = GET,
         value = "/config/tunnels/{tunnelId}/nics")
   public List<AdapterInfo> tunnelNics(@PathVariable String tunnelId) {
      // The traffic-shaping endpoints delegate to TrafficShapingService. The setter passes the
      // body's rate and nic to setDataCap.
      return trafficShapingService.getTunnelNics();
   }

   @H4RequestMapping(
         method = GET,
         value = "/config/tunnels/{tunnelId}/traffic-shaping")
   public BandwidthCap getDataBandwidthCap(@PathVariable String tunnelId) {
      return trafficShapingService.getDataCap();
   }

   @H4RequestMapping(
         method = POST,
         value = "/config/tunnels/{tunnelId}/traffic-shaping")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setDataBandwidthCap(
         @PathVariable String tunnelId,
         @Validated @RequestBody BandwidthCap request) {
      try {
         trafficShapingService.setDataCap(request.rate, request.nic);
         eventsService.postEvent(
            () -> eventsService.buildSetDataBandwidthCapEvent(request, null));
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildSetDataBandwidthCapEvent(request, e));
         throw e;
      }
   }

   @RequestMapping(method = DELETE, value = "/config/tunnel")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void disableTunnel() {
      try {
         configService.disableTunneling();
         eventsService.postEvent(
            () -> eventsService.buildUnregisterTunnelEvent(null));
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildUnregisterTunnelEvent(e));
         throw e;
      }
   }

   @RequestMapping(method = GET, value = "/config/tunnels")
   public TunnelServicesResponse listTunnelServices() {
      List<TunnelApiEndpoint> result = new ArrayList<>();
      // Only the first configured tunnel is reported, under the local tunnel instance id. For
      // example, two entries in tunnels still give one endpoint, built from index 0. No tunnels
      // gives an empty list.
      if (!runtimeConfig.tunnelSettings().tunnels.isEmpty()) {
         result.add(new TunnelApiEndpoint(
            runtimeConfig.getLocalTunnelInstanceId(),
            runtimeConfig.tunnelSettings().tunnels.get(0).url,
            runtimeConfig.tunnelSettings().tunnels.get(0).certificate));
      }
      return new TunnelServicesResponse(result);
   }

   @H4RequestMapping(method = POST, value = "/config/allowed-vcenters")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void allowedVcenters(@Validated @RequestBody AllowedVcentersRequest request) {
      try {
         // The UUIDs from the request are passed as given. Success or failure is recorded as an
         // event.
         allowedVcentersService.allowedVcenterUuids(request.allowedVcenters);
         eventsService.postEvent(
            () -> eventsService.buildAllowedVcentersEvent(request, null));
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildAllowedVcentersEvent(request, e));
         throw e;
      }
   }

   @H4RequestMapping(method = GET, value = "/config/site-allowed")
   public SiteAllowed isSiteAllowed() {
      return new SiteAllowed(runtimeConfig.isSiteAllowed());
   }

   @H4RequestMapping(method = POST, value = "/config/check-sso-admin")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void validateSsoAdminCredentials(
         @Validated @RequestBody ValidateCredentialsRequest request) {
      // Only validates the credentials and stores nothing. It returns 204 when the service does
      // not throw, and posts no event.
      configService.validateSsoAdminCredentials(request);
   }

   @RequestMappingVer46Plus(method = GET, value = "/config/session")
   public SessionConfig getSessionConfiguration() {
      return configService.getSessionConfiguration();
   }

   @RequestMappingVer46Plus(method = GET, value = "/config/admin-allow-from")
   public AdminAllowFromInfo getAdminAllowFrom() {
      return new AdminAllowFromInfo(configService.getAdminAllowFrom());
   }

   @RequestMappingVer46Plus(method = POST, value = "/config/admin-allow-from")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setAdminAllowFrom(@RequestBody AdminAllowFromInfo adminAllowFrom) {
      // The body is neither @Validated nor recorded as an event. The list inside the wrapper is
      // passed straight to the service.
      configService.updateAdminAllowFrom(adminAllowFrom.adminAllowFrom);
   }

   @RequestMappingVer47Plus(method = GET, value = "/config/h4dm/{replicatorId}")
   public H4dmInfo getH4dmInfo(@PathVariable UUID replicatorId) {
      return configService.getH4dmInfo(replicatorId);
   }

   @RequestMappingVer47Plus(method = POST, value = "/config/h4dm/{replicatorId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public H4ApiTask<H4dmInfo> configureH4dm(@PathVariable UUID replicatorId,
                                            @RequestBody ConfigureH4dmRequest request) {
      // Returns a task instead of the final info, with HTTP 202. The configuration proceeds
      // through the job that JobFactory creates.
      return jobFactory.configureH4dmJob(replicatorId, request);
   }

   private void checkLicense() {
      // Fails only when a license is required and missing. When no license is required, the check
      // passes whether or not one is present.
      if (runtimeConfig.isLicenseRequired() && !runtimeConfig.isLicensed()) {
         log.error("The service is not licensed. Provide a valid license key and try again.");
         throw new ServiceNotLicensedException();
      }
   }
}
