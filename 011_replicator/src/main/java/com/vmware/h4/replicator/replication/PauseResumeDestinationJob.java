/*
 * Pauses or resumes RPO violation reporting for a destination replication on the HBR server, with
 * isPause choosing the direction. The job checks the replication exists in the repository, calls
 * the matching method on its HBR replication group, then returns freshly polled destination state.
 * A missing replication raises ReplicationNotFoundException; any HBR-side failure is wrapped in a
 * pause- or resume-specific exception.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.exceptions.FailedToPauseReplicationException;
import com.vmware.h4.replicator.api.exceptions.FailedToResumeReplicationException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vlsi.client.VlsiConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PauseResumeDestinationJob
        extends SuspendableJob<DestinationReplicationState> {
    private static final Logger log = LoggerFactory
            .getLogger(PauseResumeDestinationJob.class);

    @Autowired
    protected DestinationReplicationRepo replicationRepo;
    @Autowired
    protected DestinationGroupMonitor destinationGroupMonitor;
    @Autowired
    protected HbrConnector hbrConnector;
    @Autowired
    protected HbrUtil hbrUtil;

    /**
     * Fixed at construction; it selects the HBR call, the exception type and the workflow name.
     */
    protected final boolean isPause;
    protected final String replicationId;

    public PauseResumeDestinationJob(boolean isPause, String replicationId) {
        this.isPause = isPause;
        this.replicationId = replicationId;
    }

    /**
     * Progress is reported only at 0 and 10. The state is then polled from the repository's
     * replication info after the HBR call returns, so it reflects the change.
     */
    @Override
    public DestinationReplicationState execute(
            JobExecution<DestinationReplicationState> jobExecutor) {
        jobExecutor.onProgress(0);
        DestinationReplication replication =
                this.replicationRepo.findById(this.replicationId);
        if (replication == null) {
            throw new ReplicationNotFoundException(this.replicationId);
        }

        jobExecutor.onProgress(10);

        doPauseResume(replication);

        DestinationReplicationInfo replicationInfo =
                this.replicationRepo.getDestinationReplicationInfo(this.replicationId);
        return this.destinationGroupMonitor.pollDestinationState(replicationInfo);
    }

    /**
     * The HBR connection is closed by try-with-resources whether or not the call succeeds. The
     * group is looked up by replication.id, which comes from the repository record.
     */
    protected void doPauseResume(DestinationReplication replication) {
        try (VlsiConnection hbrConn = this.hbrConnector.acquire()) {
            ReplicationGroup hbrGroup = this.hbrUtil.group(hbrConn, replication.id);
            if (this.isPause) {
                hbrGroup.pauseRpoViolationReporting();
            } else {
                hbrGroup.resumeRpoViolationReporting();
            }
        } catch (Exception e) {
            log.error("Failed to " + (this.isPause ? "pause" : "resume")
                    + " replication", e);
            if (this.isPause) {
                throw new FailedToPauseReplicationException(
                        this.replicationId, e);
            } else {
                throw new FailedToResumeReplicationException(
                        this.replicationId, e);
            }
        }
    }

    /**
     * Pause and resume are tracked as distinct workflows for the same replication id.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(this.isPause
                ? "pauseDestination"
                : "resumeDestination",
                "replication",
                this.replicationId);
    }
}
