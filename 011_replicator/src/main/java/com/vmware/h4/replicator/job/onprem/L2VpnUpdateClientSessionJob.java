/*
 * Updates an existing L2 VPN client session on an autonomous edge, passing the edge id, session
 * id, cloudAuth and update spec to L2VpnClientSessionService, and returns the updated session.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionUpdateSpec;
import com.vmware.h4.replicator.services.onprem.L2VpnClientSessionService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class L2VpnUpdateClientSessionJob implements Job<ClientSession>, JobListener<ClientSession> {

    @Autowired
    protected L2VpnClientSessionService clientSessionService;

    private final UUID autonomousEdgeId;

    private final String clientSessionId;

    private final String cloudAuth;

    private final ClientSessionUpdateSpec updateSpec;

    /**
     * Order is edge id, session id, cloudAuth, spec; the two String parameters sit side by side,
     * so swapping them at a call site still compiles.
     */
    public L2VpnUpdateClientSessionJob(final UUID autonomousEdgeId,
                                       final String clientSessionId,
                                       final String cloudAuth,
                                       final ClientSessionUpdateSpec updateSpec) {
        this.autonomousEdgeId = autonomousEdgeId;
        this.clientSessionId = clientSessionId;
        this.cloudAuth = cloudAuth;
        this.updateSpec = updateSpec;
    }

    @Override
    public ClientSession execute(JobExecution<ClientSession> jobExecution) {
        // Arguments go through in constructor order, with the job execution last; the session
        // returned by updateSession is the job result.
        return clientSessionService.updateSession(autonomousEdgeId, clientSessionId, cloudAuth, updateSpec, jobExecution);
    }

    public WorkflowInfo getWorkflowInfo() {
        // Passes null as the last argument, as the other L2 VPN session jobs do.
        return new WorkflowInfo("l2UpdateSession", "l2VpnSession", null);
    }
}
