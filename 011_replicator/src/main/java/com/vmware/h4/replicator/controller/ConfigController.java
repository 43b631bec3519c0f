/*
 * Exposes REST endpoints that read and change this replicator's configuration: lookup service and
 * SSO, endpoints, tunneling, allowed vCenters, admin allow-from addresses and H4dm. Each handler
 * hands its request to ConfigService or another injected service and returns that service's
 * result, so the state lives in those services. Setting and clearing the lookup service depend on
 * the onprem Spring profile, under which SSO admin credentials are also validated, stored, cleared
 * and used to create SSO groups. Configuring H4dm starts a job and answers at once with its task.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.ConfigureLsWithCredentialsRequest;
import com.vmware.h4.common.api.EnableTunnelRequest;
import com.vmware.h4.common.api.ValidateCredentialsRequest;
import com.vmware.h4.common.controller.BaseConfigController;
import com.vmware.h4.common.service.AbstractSsoGroupsService;
import com.vmware.h4.manager.api.AllowedVcentersRequest;
import com.vmware.h4.replicator.api.config.EndpointConfiguration;
import com.vmware.h4.replicator.api.config.EndpointsInfo;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.h4dm.DmJobFactory;
import com.vmware.h4.replicator.services.AllowedVcentersService;
import com.vmware.h4.replicator.services.ConfigService;
import com.vmware.h4.replicator.services.EventsService;
import com.vmware.h4.replicator.services.ManagerService;
import com.vmware.task.rest.model.ApiTask;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigController extends BaseConfigController {

   private final ConfigService configService;
   private final AllowedVcentersService allowedVcentersService;
   private final ManagerService managerService;
   private final AbstractSsoGroupsService ssoGroupsService;
   private final Environment environment;
   private final DmJobFactory dmJobFactory;

   public ConfigController(ConfigService configService,
         AllowedVcentersService allowedVcentersService,
         ManagerService managerService, AbstractSsoGroupsService ssoGroupsService,
         Environment environment, EventsService eventsService, DmJobFactory dmJobFactory) {
      // The base class gets the same ConfigService instance that this class keeps in its own
      // field.
      super(configService,eventsService);
      this.configService = configService;
      this.allowedVcentersService = allowedVcentersService;
      this.managerService = managerService;
      this.ssoGroupsService = ssoGroupsService;
      this.environment = environment;
      this.dmJobFactory = dmJobFactory;
   }

   /**
    * Order matters: the manager check runs first; under onprem the admin credentials are then
    * checked against the request's URL and thumbprint before setLookupServiceSso is called, so a
    * request that fails that check leaves the lookup service as it was; credentials are stored and
    * SSO groups created only after that call returns. Outside onprem ssoAdminCredentials is never
    * read and may be null.
    */
   @RequestMapping(value = "/config/lookup-service", method = RequestMethod.POST)
   public ConfigureLsResponse setLookupServiceSso(
         @Validated @RequestBody ConfigureLsWithCredentialsRequest request) {
      // Runs before any other step, so if it throws nothing below runs.
      managerService.verifyLocalManager();

      if(environment.acceptsProfiles(Profiles.of("onprem"))) {
         // A missing credentials object, user or password is rejected as BadUserInput on
         // ssoAdminCredentials; for example a request with the user set but the password null
         // stops here.
         if (request.ssoAdminCredentials == null ||
                 request.ssoAdminCredentials.ssoUser == null ||
                 request.ssoAdminCredentials.ssoPassword == null) {
            throw new BadUserInput("ssoAdminCredentials", null);
         }
         configService.validateSsoAdminCredentials(new ValidateCredentialsRequest(
            request.url, request.thumbprint, request.ssoAdminCredentials.ssoUser,
            request.ssoAdminCredentials.ssoPassword));
      }

      ConfigureLsResponse response = configService.setLookupServiceSso(
              new ConfigureLsRequest(request.url, request.thumbprint));

      // Under onprem the null checks above have already ensured that ssoAdminCredentials, its user
      // and its password are all present here.
      if(environment.acceptsProfiles(Profiles.of("onprem"))) {
         configService.storeSsoAdminCredentials(request.ssoAdminCredentials);
         ssoGroupsService.createSsoGroups(request.ssoAdminCredentials.ssoUser, request.ssoAdminCredentials.ssoPassword);
      }

      return response;
   }

   /**
    * Under onprem the stored SSO admin credentials are cleared first and the lookup service is
    * unset afterwards; otherwise only the unset runs. Responds 204 with no body.
    */
   @H4RequestMapping(value = "/config/lookup-service", method = RequestMethod.DELETE)
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void unsetLookupService() {
      if(environment.acceptsProfiles(Profiles.of("onprem"))) {
         configService.clearSsoAdminCredentials();
      }

      configService.unsetLookupService();
   }

   @RequestMapping(value = "/config", method = RequestMethod.GET)
   public ConfigResponse getConfig() {
      return configService.getConfig();
   }

   @RequestMapping(method = RequestMethod.GET, value = "/config/endpoints")
   public EndpointsInfo getEndpointConfig() {
      return configService.getEndpoints();
   }

   /**
    * Returns the EndpointsInfo produced by the service after applying the validated configuration.
    */
   @RequestMapping(value = "/config/endpoints", method = RequestMethod.POST)
   public EndpointsInfo updateEndpointConfig(@Validated @RequestBody
   EndpointConfiguration endpointConfiguration) {
      return configService.updateEndpoints(endpointConfiguration);
   }

   /**
    * Only the tunnel address and port of the request reach the service; the LwdSettings returned
    * come from the service.
    */
   @RequestMapping(value = "/config/tunnel", method = RequestMethod.POST)
   public LwdSettings enableTunnel(@Validated @RequestBody EnableTunnelRequest request) {
      return configService.enableTunneling(request.tunnelAddress, request.tunnelPort);
   }

   @RequestMapping(value = "/config/tunnel", method = RequestMethod.DELETE)
   public LwdSettings disableTunnel() {
      return configService.disableTunneling();
   }

   @H4RequestMapping(value = "/config/check-sso", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void validateSsoCredentials(@Validated @RequestBody ValidateCredentialsRequest request) {
      configService.validateSsoCredentials(request);
   }

   /**
    * Only the allowedVcenters list of the request is passed on; responds 204 with no body.
    */
   @H4RequestMapping(value = "/config/allowed-vcenters", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void allowedVcenters(@Validated @RequestBody AllowedVcentersRequest request) {
      allowedVcentersService.allowedVcenterUuids(request.allowedVcenters);
   }

   /**
    * Wraps the service's value in AdminAllowFromInfo, the same body type that the POST handler
    * below accepts.
    */
   @RequestMappingVer45Plus(value = "/config/admin-allow-from", method = RequestMethod.GET)
   public AdminAllowFromInfo getAdminAllowFrom() {
      return new AdminAllowFromInfo(configService.getAdminAllowFrom());
   }

   /**
    * Only the adminAllowFrom field of the body is passed to the service; responds 204 with no
    * body.
    */
   @RequestMappingVer45Plus(value = "/config/admin-allow-from", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setAdminAllowFrom(@RequestBody AdminAllowFromInfo adminAllowFrom) {
      configService.updateAdminAllowFrom(adminAllowFrom.adminAllowFrom);
   }

   @RequestMappingVer47Plus(value = "/config/h4dm", method = RequestMethod.GET)
   public H4dmInfo getH4dmInfo() {
      return configService.getH4dmInfo();
   }

   /**
    * Responds 202 with the ApiTask created by DmJobFactory; the configuration runs as that job,
    * whose result type is the same H4dmInfo that GET /config/h4dm returns.
    */
   @RequestMappingVer47Plus(value = "/config/h4dm", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<H4dmInfo> configureH4dm(@RequestBody @Validated ConfigureH4dmRequest request) {
      return this.dmJobFactory.configureH4dmJob(request);
   }
}
