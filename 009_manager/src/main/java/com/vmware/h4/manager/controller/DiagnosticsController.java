/*
 * REST endpoints for manager diagnostics: replicator connection health, a runtime-id liveness
 * check, tunnel-config sync, about info, health-info jobs and log levels. Dependencies are
 * field-injected. The security holder from ControllerBase supplies the owner for the replicator
 * health check, and only the log-level setter posts success or failure events.
 */
package com.vmware.h4.manager.controller;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer46;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.EnableTunnelRequest;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.diagnostics.LoggerInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.diagnostics.ManagerConnectionHealth;
import com.vmware.h4.manager.api.model.LocalService;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.services.ConfigService;
import com.vmware.h4.manager.services.DiagnosticsService;
import com.vmware.h4.manager.services.LocalServiceFinder;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"diagnostics"})
@RestController
public class DiagnosticsController extends ControllerBase {

   @Autowired
   private DiagnosticsService diagnosticsService;

   @Autowired
   private LocalServiceFinder localServiceFinder;

   @Autowired
   private ConfigService configService;

   @Autowired
   private RuntimeConfigBase runtimeConfig;

   @Autowired
   private JobFactory jobFactory;

   @Autowired
   private ManagementEventsService eventsService;

   @H4RequestMapping(
         method = GET,
         value = "/diagnostics/rtr-health")
   public ManagerConnectionHealth replicatorCheckHealth() {
      // Health is checked for the current principal, taken from ControllerBase.currentOwner().
      return diagnosticsService.replicatorCheckHealth(currentOwner());
   }

   @RequestMapping(method = GET, value = "/diagnostics/check-health")
   public UUID checkHealth() {
      // Returns the runtime id, so a caller gets a UUID back whenever the controller answers.
      return runtimeConfig.getRuntimeId();
   }

   @RequestMapping(
         method = POST,
         value = "/diagnostics/sync-tunnel-config")
   public List<LocalService> syncTunnelConfig(@RequestBody EnableTunnelRequest request) {
      // If tunneling is enabled and the requested tunnel address or port differs from the current one, reconfigure it
      if (runtimeConfig.getTunnelEndpoint() != null) {
         URI endpoint = runtimeConfig.getTunnelEndpoint();
         // Host is compared as a string and port as an int. For example, a current endpoint of
         // host A, port 443, and a request of host A, port 8443, trigger enableTunneling. With no
         // current endpoint, nothing is reconfigured, and the local service list is returned in
         // every case.
         if (!endpoint.getHost().equals(request.tunnelAddress) || endpoint.getPort() != request.tunnelPort) {
            configService.enableTunneling(request.tunnelAddress, request.tunnelPort);
         }
      }
      return localServiceFinder.localServices();
   }

   @ApiOperation(
         nickname = "aboutInfo",
         value = "${aboutInfo.summary}",
         notes = "${aboutInfo.notes}")
   @H4RequestMapping(
         method = GET,
         value = "/diagnostics/about")
   public AboutInfo about() {
      return diagnosticsService.aboutInfo();
   }

   @RequestMappingUntilVer46(method = GET, value = "/diagnostics/health")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ManagerHealthInfo> healthInfoUntilVer46() {
      // The until-Ver46 mapping uses GET, while the Ver47Plus mapping below uses POST. Both start
      // the same manager health job and answer with 202 plus the task.
      return jobFactory.managerHealthInfoJob();
   }

   @ApiOperation(
         nickname = "healthInfo",
         value = "${healthInfo.summary}",
         notes = "${healthInfo.notes}")
   @RequestMappingVer47Plus(method = POST, value = "/diagnostics/health")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ManagerHealthInfo> healthInfo() {
      return jobFactory.managerHealthInfoJob();
   }

   @H4RequestMapping(
         method = GET,
         value = "/diagnostics/loglevels")
   public List<LoggerInfo> getLogLevels() {
      return diagnosticsService.getLogLevels();
   }

   @H4RequestMapping(
         method = PUT,
         value = "/diagnostics/loglevels")
   public void setLogLevel(@RequestBody LoggerInfo loggerInfo) {
      try {
         // A failure event is posted with the exception, which is then rethrown. Precise rethrow
         // lets this compile without a throws clause.
         diagnosticsService.setLogLevel(loggerInfo);
         eventsService.postEvent(
            () -> eventsService.buildConfigureLogLevelEvent(loggerInfo, null));
      } catch (Exception e) {
         eventsService.postEvent(
            () -> eventsService.buildConfigureLogLevelEvent(loggerInfo, e));
         throw e;
      }
   }
}
