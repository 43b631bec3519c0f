package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job that pauses an active replication whose source state is already paused.
 *
 * An extra check is performed so that if the replication is already paused, or the
 * source state is not paused anymore, then simply do nothing.
 */
public class AutoPauseJob extends PauseResumeReplicationJob {
    private static final Logger log = LoggerFactory.getLogger(AutoPauseJob.class);
    private static final String PRIVATE_AUTO_PAUSE = "__private_autoPause";

    /**
     * Pauses the specified ReplicationInfo.
     * @param replicationInfo the replication to pause.
     */
    public AutoPauseJob(ReplicationInfo replicationInfo) {
        super(true, replicationInfo);
    }

    @Override
    protected ReplicationInfo doPause(JobExecution<ReplicationInfo> jobExecution,
                                      ReplicatorInfo source, ReplicatorInfo destination) {
        // The replication is re-read here rather than using the copy captured at construction,
        // because its pause or source state may have changed since the job was scheduled.
        ReplicationInfo freshInfo = super.replicationRepo.findById(this.replicationInfo.id);
        // In either case the job completes without pausing and returns the fresh state, so running
        // it twice is harmless.
        if (freshInfo.isPaused || freshInfo.sourceState.state != SourceReplicationState.State.paused) {
            log.debug("No need to auto-pause, as replication {} is either already paused, or the source state is not paused anymore",
                    this.replicationInfo.id);
            return freshInfo;
        }
        return super.doPause(jobExecution, source, destination);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(PRIVATE_AUTO_PAUSE, "replication", replicationInfo.id, true, null);
    }
}
