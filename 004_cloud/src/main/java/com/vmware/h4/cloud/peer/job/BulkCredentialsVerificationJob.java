/*
 * Runs one verification over a fixed set of peer cookies, delegating the whole check to the
 * credentials verification service and returning the set it produces.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.session.CredentialsVerificationService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BulkCredentialsVerificationJob extends C4BaseJob implements Job<Set<PeerCookie>> {

    private static final Logger log = LoggerFactory.getLogger(BulkCredentialsVerificationJob.class);

    @Autowired
    protected CredentialsVerificationService verificationService;

    private final Set<PeerCookie> credentials;

    /**
     * The set is kept as given and is only read when execute runs.
     */
    public BulkCredentialsVerificationJob(final Set<PeerCookie> credentials) {
        this.credentials = credentials;
    }

    @Override
    public Set<PeerCookie> execute(final JobExecution<Set<PeerCookie>> jobExecution) {
        log.debug("Bulk credentials verification initiated.");
        // The execution handle is not used, so this job reports no progress or warnings of its
        // own.
        return verificationService.bulkVerifyCredentials(credentials);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Workflow name carries the "__private_" prefix and no target type or id.
        return new WorkflowInfo("__private_bulkCredentialsVerification", null, null, true, null);
    }
}
