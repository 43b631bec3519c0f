/*
 * Runs a route status check as a job: execute passes the current job execution to the injected
 * RouteChecker and returns its TunnelRoutesInfo, and the workflow is named routeStatus under the
 * TUNNEL service type.
 */
package com.vmware.h4.tunnel.job;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.tunnel.service.RouteChecker;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job that checks the status of the tunnel routes.
 */
public class RouteStatusJob implements Job<TunnelRoutesInfo> {

    @Autowired
    protected RouteChecker endpointChecker;

    @Override
    public TunnelRoutesInfo execute(JobExecution<TunnelRoutesInfo> jobExecution) {
        return endpointChecker.go(jobExecution);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("routeStatus", ServiceType.TUNNEL.name(), null);
    }
}
