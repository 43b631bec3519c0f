/*
 * Resumes a destination replication workflow once an HBR replica move task finishes. execute
 * builds a Task reference from the stored task id and passes it to waitForHbrTaskAndResume with
 * success and failure callbacks and a factory for the monitoring exception. On success doneWaiting
 * only logs and yields null.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.HbrTaskMonitoringException;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.util.MoRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Waits for an HBR move task to complete and resumes the suspended job.
 * On failure the replication is no longer marked as moving its replica.
 */
public class WaitMoveReplicaDestinationJob extends SuspendableJob<Void> {

    private static final Logger log =
            LoggerFactory.getLogger(WaitMoveReplicaDestinationJob.class);

    protected final String replicationId;
    protected final String hbrMoveTaskId;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;

    public WaitMoveReplicaDestinationJob(String replicationId, String hbrMoveTaskId) {
        this.replicationId = replicationId;
        this.hbrMoveTaskId = hbrMoveTaskId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        jobExecution.onProgress(0);
        ManagedObjectReference hbrMoveTaskRef = new MoRef(Task.class, hbrMoveTaskId);
        log.debug("Waiting for hbr move task to complete {}", hbrMoveTaskRef);
        // The success callback ignores its input and returns doneWaiting's null. The failure
        // callback clears the moving-replica flag before calling onFail, so the repo is updated
        // before the job engine sees the failure. The last lambda builds an
        // HbrTaskMonitoringException from the task reference's value.
        return waitForHbrTaskAndResume(hbrMoveTaskRef, jobExecution, 95, unused -> doneWaiting(hbrMoveTaskRef), e -> {
            log.error("HBR task failed {}", hbrMoveTaskRef.getValue(), e);
            replicationRepo.setMovingReplica(replicationId, false);
            jobExecution.onFail(exceptionConverter.convert(e));
        }, ref -> new HbrTaskMonitoringException(ref.getValue()));
    }

    protected Void doneWaiting(ManagedObjectReference hbrMoveTaskRef) {
        log.debug("Done waiting for hbr move task {}", hbrMoveTaskRef);
        return null;
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("waitMoveReplicaFiles", "replication", replicationId);
    }
}
