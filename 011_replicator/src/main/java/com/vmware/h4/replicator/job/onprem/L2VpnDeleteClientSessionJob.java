/*
 * Deletes one L2 VPN client session, named by the edge id and the session id string, through
 * L2VpnClientSessionService.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.services.onprem.L2VpnClientSessionService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class L2VpnDeleteClientSessionJob implements Job<Void>, JobListener<Void> {

    @Autowired
    protected L2VpnClientSessionService clientSessionService;

    private final UUID autonomousEdgeId;

    private final String clientSessionId;

    public L2VpnDeleteClientSessionJob(final UUID autonomousEdgeId, final String clientSessionId) {
        this.autonomousEdgeId = autonomousEdgeId;
        this.clientSessionId = clientSessionId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        clientSessionService.deleteSession(autonomousEdgeId, clientSessionId, jobExecution);
        // Returns null because the job is typed Void; a failure in deleteSession is not caught
        // here.
        return null;
    }

    public WorkflowInfo getWorkflowInfo() {
        // Passes null as the last argument even though clientSessionId is known.
        return new WorkflowInfo("l2DeleteSession", "l2VpnSession", null);
    }
}
