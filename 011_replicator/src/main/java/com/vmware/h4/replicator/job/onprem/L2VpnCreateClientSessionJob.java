/*
 * Creates an L2 VPN client session on an autonomous edge by passing the edge id, the cloudAuth
 * string and the create spec straight to L2VpnClientSessionService, and returns the session it
 * builds.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionCreateSpec;
import com.vmware.h4.replicator.services.onprem.L2VpnClientSessionService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class L2VpnCreateClientSessionJob implements Job<ClientSession>, JobListener<ClientSession> {

    @Autowired
    protected L2VpnClientSessionService clientSessionService;

    private final UUID autonomousEdgeId;

    private final String cloudAuth;

    private final ClientSessionCreateSpec createSpec;

    public L2VpnCreateClientSessionJob(final UUID autonomousEdgeId,
                                       final String cloudAuth,
                                       final ClientSessionCreateSpec createSpec) {
        this.autonomousEdgeId = autonomousEdgeId;
        this.cloudAuth = cloudAuth;
        this.createSpec = createSpec;
    }

    @Override
    public ClientSession execute(JobExecution<ClientSession> jobExecution) {
        // All three constructor values and the job execution go to createSession unchanged; the
        // session it returns is the job result.
        return clientSessionService.createSession(autonomousEdgeId, cloudAuth, createSpec, jobExecution);
    }

    public WorkflowInfo getWorkflowInfo() {
        // Passes null as the last WorkflowInfo argument, where the edge jobs pass the edge id.
        return new WorkflowInfo("l2CreateSession", "l2VpnSession", null);
    }
}
