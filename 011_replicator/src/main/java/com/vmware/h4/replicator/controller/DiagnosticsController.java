/*
 * Serves the replicator's diagnostics REST endpoints: connectivity with the remote replicator,
 * version details, loggers and their levels, and a collected health report. Reads and log-level
 * changes go straight to the diagnostics service and return their result in the response. The
 * health report is handed to the job factory, which returns a task.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.diagnostics.LoggerInfo;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;
import com.vmware.h4.replicator.api.diagnostics.ReplicatorConnectionHealth;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.diagnostics.DiagnosticsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DiagnosticsController extends ControllerBase {

   /**
    * Injected by Spring; answers every endpoint here except the health report.
    */
   @Autowired
   private DiagnosticsService diagnosticsService;

   /**
    * Injected by Spring; used only to build the health report task.
    */
   @Autowired
   private JobFactory jobFactory;

   /**
    * Returns information about connectivity with the remote replicator.
    */
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/diagnostics/rtr-health"
   )
   public ReplicatorConnectionHealth checkHealth() {
      return diagnosticsService.checkHealth();
   }

   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/diagnostics/about")
   public AboutInfo about() {
      return diagnosticsService.aboutInfo();
   }

   /**
    * Returns a task that collects information about the replicator's configuration.
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/diagnostics/health")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ReplicatorHealthInfo> healthInfo() {
      // Returns a task handle instead of the report, so the 202 status means the collection is
      // still running; callers read the result from the task once it completes.
      return jobFactory.replicatorHealthInfoJob();
   }

   /**
    * Returns all loggers and their levels.
    */
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/diagnostics/loglevels")
   public List<LoggerInfo> getLogLevels() {
      return diagnosticsService.getLogLevels();
   }

   /**
    * Changes logger level for specified logger.
    */
   @H4RequestMapping(
         method = RequestMethod.PUT,
         value = "/diagnostics/loglevels")
   public void setLogLevel(@RequestBody LoggerInfo loggerInfo) {
      // Shares its path with getLogLevels and differs only by PUT; the body names the logger and
      // its new level, and the void return gives a 200 with an empty body.
      diagnosticsService.setLogLevel(loggerInfo);
   }

}
