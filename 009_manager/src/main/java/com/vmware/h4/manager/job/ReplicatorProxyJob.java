/*
 * Forwards an arbitrary call to an online replicator at a given site and makes the replicator
 * task's result its own. execute picks a replicator through replicatorRepo, scoped to the current
 * owner and admin flag. It opens a client only for the supplied call and waits on the returned
 * task through nextStep. input is used only in the debug log.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicatorProxyJob<INPUT, RESULT> extends SuspendableJob implements Job<RESULT> {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorProxyJob.class);

    protected final String site;
    protected final INPUT input;
    /**
     * The function must start the remote work with the client and return its task. The client is
     * closed as soon as the function returns, so the function cannot keep it for later calls.
     */
    protected final Function<ReplicatorClient, ApiTask<RESULT>> replicatorCall;

    public ReplicatorProxyJob(String site, INPUT input, Function<ReplicatorClient, ApiTask<RESULT>> replicatorCall) {
        this.site = site;
        this.input = input;
        this.replicatorCall = replicatorCall;
    }

    @Override
    public RESULT execute(JobExecution<RESULT> jobExecution) {
        log.debug("Proxying call to replicator job for {}", input);

        // Any online replicator at the site may be chosen. The choice is left to replicatorRepo.
        ReplicatorInfo replicator = replicatorRepo
                .findAnyOnlineReplicator(currentOwner(), site, isAdmin());

        ApiTask<RESULT> replicatorTask;
        try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
            replicatorTask = replicatorCall.apply(client);
        }
        // The replicator task's result becomes this job's result.
        return nextStep(jobExecution, replicatorTask, replicator.id, 99, result -> result);
    }

    public WorkflowInfo getWorkflowInfo() {
        // No resource type or id is set, so the workflow is not tied to a specific resource.
        return new WorkflowInfo("proxyToReplicator", null, null, null);
    }
}
