/*
 * Reports the route status of one tunnel by passing the job execution and the tunnel id to the
 * injected RouteChecker and returning its result. The workflow info identifies the job by the
 * cloud service type and the tunnel id.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.tunnel.RouteChecker;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import org.springframework.beans.factory.annotation.Autowired;

public class RouteStatusJob implements Job<TunnelRoutesInfo> {
    @Autowired
    protected RouteChecker endpointChecker;
    protected final String tunnelId;

    public RouteStatusJob(String tunnelId) {
        super();
        this.tunnelId = tunnelId;
    }

    @Override
    public TunnelRoutesInfo execute(JobExecution<TunnelRoutesInfo> execution) {
        // The checker receives the execution itself, so it can report on it while the check runs.
        return endpointChecker.check(execution, tunnelId);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("routeStatus", ServiceType.CLOUD.name(), tunnelId);
    }
}
