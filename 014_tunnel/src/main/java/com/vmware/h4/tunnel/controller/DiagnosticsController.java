/*
 * Exposes tunnel diagnostics over REST. About info, log level reads and writes, and the health
 * check all answer within the request. Health and route status are started as jobs through
 * JobFactory, and the response carries the task descriptor. Every handler except check-health is
 * mapped with H4RequestMapping.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.TunnelHealthInfo;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.diagnostics.LoggerInfo;
import com.vmware.h4.tunnel.config.JobFactory;
import com.vmware.h4.tunnel.config.RuntimeConfig;
import com.vmware.h4.tunnel.service.DiagnosticsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DiagnosticsController {
    @Autowired
    private DiagnosticsService diagnosticsService;

    @Autowired
    private RuntimeConfig runtimeConfig;

    @Autowired
    private JobFactory jobFactory;

    @H4RequestMapping(method = RequestMethod.GET, value = "/diagnostics/about")
    public AboutInfo about() {
        return diagnosticsService.aboutInfo();
    }

    /**
     * The response is 202 Accepted with an ApiTask that describes the job. The health data is that
     * task's result, not the body of this response.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/health")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<TunnelHealthInfo> healthInfo() {
        return jobFactory.tunnelHealthInfoJob();
    }

    /**
     * This follows the same pattern as the health endpoint: a job from JobFactory and a 202
     * status.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/route-status")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<TunnelRoutesInfo> routeStatus() {
        return jobFactory.routeStatusJob();
    }

    /**
     * The body is only the runtime id taken from RuntimeConfig. A successful answer is itself the
     * signal.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/diagnostics/check-health")
    public UUID checkHealth() {
        return runtimeConfig.getRuntimeId();
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/diagnostics/loglevels")
    public List<LoggerInfo> getLogLevels() {
        return diagnosticsService.getLogLevels();
    }

    /**
     * This handler returns nothing. With no ResponseStatus on it, Spring answers 200 with an empty
     * body once the service has applied the level.
     */
    @H4RequestMapping(method = RequestMethod.PUT, value = "/diagnostics/loglevels")
    public void setLogLevel(@RequestBody LoggerInfo loggerInfo) {
        diagnosticsService.setLogLevel(loggerInfo);
    }

}
