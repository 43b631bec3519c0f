/*
 * Starts a replication whose initial sync was postponed, in three steps run in order. A resume
 * child job runs over progress 0 to 10. A sync child job then runs over 10 to 95 on the
 * replication that the resume returns. Last, the stored initial sync time is cleared to 0. Each
 * childJob passes its result to the next step, and this job takes no lock of its own.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.repo.ReplicationRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StartPostponedReplicationJob extends BaseReplicationJob implements Job<Void>{

    private static final Logger log = LoggerFactory.getLogger(StartPostponedReplicationJob.class);

    /**
     * Used as the workflow name in getWorkflowInfo.
     */
    private static final String PRIVATE_START_POSTPONED = "__private_startPostponed";

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected ReplicationRepo replicationRepo;

    private final ReplicationInfo replicationInfo;

    public StartPostponedReplicationJob(final ReplicationInfo replicationInfo){
        this.replicationInfo = replicationInfo;
    }

    @Override
    public Void execute(final JobExecution<Void> jobExecution) {
        log.debug("Starting postponed replication {}", replicationInfo.id);
        return resumeReplication(jobExecution);
    }

    private Void resumeReplication(final JobExecution<Void> jobExecution) {
        log.debug("Resuming postponed replication {}", replicationInfo.id);

        final PauseResumeReplicationJob resumeReplicationJob = jobFactory.mkPauseResumeReplicationJob(false, replicationInfo);
        return childJob(
                resumeReplicationJob,
                jobExecution,
                0,
                10,
                replication -> syncReplication(replication, jobExecution));
    }

    /**
     * This parameter hides the field of the same name, so the sync uses the replication returned
     * by the resume step rather than the one given to the constructor.
     */
    private Void syncReplication(final ReplicationInfo replicationInfo,
                                 final JobExecution<Void> jobExecution) {
        log.debug("Syncing postponed replication {}", replicationInfo.id);

        final SyncJob syncReplicationJob = jobFactory.mkSyncJob(replicationInfo);
        return childJob(
                syncReplicationJob,
                jobExecution,
                10,
                95,
                replication -> markReplicationAsStarted(replication.id,  jobExecution));
    }

    private Void markReplicationAsStarted(final String replicationId, final JobExecution<Void> jobExecution){
        log.debug("Clearing postponed marker for replication {}", replicationId);
        // An initialSyncTime of 0 marks the replication as no longer postponed; ReconfigureJob
        // treats a value of 0 or less as having no pending initial sync.
        replicationRepo.updateInitialSyncTime(replicationId, currentOwner(), isAdmin(), 0L);
        return null;
    }


    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(PRIVATE_START_POSTPONED, "replication", replicationInfo.id);
    }
}
