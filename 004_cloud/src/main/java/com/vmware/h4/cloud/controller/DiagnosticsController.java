/*
 * Serves the /diagnostics endpoints: instance information, health collection, a peer health check
 * for the calling principal, and viewing or changing logger levels. Health collection is started
 * as an asynchronous task from JobFactory and answered with 202. The same job is reachable by GET
 * through RequestMappingUntilVer46 and by POST through RequestMappingVer47Plus. Only the log-level
 * change posts a management event, using the same post-on-success or post-and-rethrow-on-failure
 * pattern as the configuration controller.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.peer.PeerConnectionHealth;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.service.CloudHealthInfoService;
import com.vmware.h4.cloud.service.DiagnosticsService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer46;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.diagnostics.LoggerInfo;
import com.vmware.h4.common.security.H4SecurityHolder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "diagnostics")
@RestController
public class DiagnosticsController extends ControllerBase {
   @Autowired
   private DiagnosticsService diagnosticsService;

   /**
    * Supplies the principal of the current request for the peer health check.
    */
   @Autowired
   private H4SecurityHolder securityHolder;

   /**
    * Creates the health-collection task that both health endpoints return.
    */
   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected CloudHealthInfoService cloudHealthInfoService;

   @Autowired
   protected ManagementEventsService eventsService;

   /**
    * Returns info about this instance of C4.
    */
   @ApiOperation(nickname = "aboutInfo", value = "${aboutInfo.summary}", notes = "${aboutInfo.notes}")
   @H4RequestMapping(method = RequestMethod.GET, value = "/diagnostics/about")
   public AboutInfo about() {
      return diagnosticsService.aboutInfo();
   }

   /**
    * Starts a task collecting the health information of the C4 backend.
    */
   @RequestMappingUntilVer46(value = "/diagnostics/health", method = RequestMethod.GET)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<CloudHealthInfo> healthInfoUntilVer46() {
      // Starts the same job as healthInfo below; only the HTTP method and the mapping annotation
      // differ.
      return jobFactory.healthInfoJob();
   }

   /**
    * Starts a task collecting the health information of the C4 backend.
    */
   @ApiOperation(nickname = "healthInfo", value = "${healthInfo.summary}", notes = "${healthInfo.notes}")
   @RequestMappingVer47Plus(value = "/diagnostics/health", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<CloudHealthInfo> healthInfo() {
      // Returns immediately with the task handle; the health data is gathered by the job, not
      // within this request.
      return jobFactory.healthInfoJob();
   }

   /**
    * Performs a peer health check for the current principal.
    */
   @ApiOperation(hidden = true, value = "Peer health check")
   @H4RequestMapping(method = RequestMethod.GET, value = "/diagnostics/peer-health")
   public PeerConnectionHealth peerCheckHealth() {
      // The check is made for whoever is calling, as resolved from the security holder, so its
      // result depends on the requesting principal.
      return diagnosticsService.peerCheckHealth(securityHolder.getPrincipal());
   }

   /**
    * Returns the log levels of the C4 loggers.
    */
   @ApiOperation(hidden = true, value = "Get the log level of the C4 service")
   @H4RequestMapping(method = RequestMethod.GET, value = "/diagnostics/loglevels")
   public List<LoggerInfo> getLogLevels() {
      return diagnosticsService.getLogLevels();
   }

   /**
    * Sets the log level for a particular C4 backend logger.
    */
   @ApiOperation(hidden = true, value = "Set the log level of the C4 service")
   @H4RequestMapping(method = RequestMethod.PUT, value = "/diagnostics/loglevels")
   public void setLogLevel(@RequestBody LoggerInfo loggerInfo) {
      try {
         // The body carries the logger and the level to apply. This void handler has no
         // @ResponseStatus, so success answers 200 with an empty body.
         diagnosticsService.setLogLevel(loggerInfo);
         eventsService.postEvent(() -> eventsService.buildConfigureLogLevelEvent(loggerInfo, null));
      } catch (Exception e) {
         // A failed change is still recorded as an event carrying the exception before it is
         // rethrown to the caller.
         eventsService.postEvent(() -> eventsService.buildConfigureLogLevelEvent(loggerInfo, e));
         throw e;
      }
   }
}
