/*
 * Runs one placement-sync child job per replication id, with at most maxThreads children running
 * at once, and blocks the parent until every child has reported completion. execute records the
 * execution and user, fixes the total, and starts up to maxThreads children. Each child's listener
 * calls onTaskComplete, which counts the completion, reports progress and starts the next queued
 * id. The last completion completes allDone, which releases execute. The queue, counters and
 * execution are read and changed under the object's lock.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class VmBulkSyncPlacementJob extends C4BaseJob implements Job<Void> {
    private static final Logger log = LoggerFactory.getLogger(VmBulkSyncPlacementJob.class);

    /**
     * Sets how many children are started at the beginning of execute; it is 8 when the property is
     * unset.
     */
    @Value("${bulk.placement.sync.threads:8}")
    protected int maxThreads;

    /**
     * Completed once, by the final onTaskComplete; execute waits on it.
     */
    protected final CompletableFuture<Void> allDone = new CompletableFuture<>();

    protected String user;
    protected JobExecution<Void> execution;
    protected LinkedList<String> replicationIds;
    /**
     * total is fixed in execute as the initial queue size; completed grows by one per finished
     * child.
     */
    protected int total, completed;

    public VmBulkSyncPlacementJob(List<String> replicationIds) {
        this.replicationIds = new LinkedList<>(replicationIds);
    }

    @Override
    public Void execute(JobExecution<Void> execution) {
        execution.onProgress(0);

        synchronized (this) {
            this.execution = execution;
            user = securityHolder.getPrincipal();

            // With no ids, execute returns at once; no child is started and allDone is never
            // waited on.
            if (replicationIds.isEmpty()) {
                return null;
            }

            total = replicationIds.size();
        }

        log.debug("A total of {} replications will be synced.", total);

        // Each call pops at most one id, so with 3 ids and 8 threads only 3 children start and the
        // other calls return without doing anything.
        for (int i = 0; i < maxThreads; i++) {
            nextReplication();
        }

        try {
            // get() has no timeout, so if some child never reports completion, this waits
            // indefinitely.
            allDone.get();
            return null;
        } catch (InterruptedException | ExecutionException e) {
            log.error("Exception while waiting for child tasks", e);
            throw new RuntimeException(e);
        }
    }

    protected void nextReplication() {
        String replicationId;
        synchronized (this) {
            if (replicationIds.isEmpty()) {
                return;
            }
            // Popping under the lock hands each id to exactly one child, even when completion
            // callbacks call this at the same time.
            replicationId = replicationIds.pop();
        }
        jobEngine.execute(user, false, jobFactory._mkVmSyncRtVmPlacementJob(replicationId), new TaskListener());
    }

    protected synchronized void onTaskComplete(Task<SingleVmReplicationInfo> task) {
        completed++;
        // Example: with total 4, the first three completions report progress 23.75, 47.5 and
        // 71.25, and the fourth completes allDone, so this branch stays below 95.
        if (completed >= total) {
            allDone.complete(null);
        } else {
            double progress = (double) completed / total * 95;
            execution.onProgress(progress);
            // Refills the freed slot; this runs while holding the lock, and the synchronized block
            // in nextReplication re-enters it.
            nextReplication();
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("__private_vmBulkSyncPlacement", "site", null, true, null);
    }

    protected class TaskListener implements JobListener<SingleVmReplicationInfo> {
        @Override
        public void onTouch() {
            // Each child's touch is forwarded to the parent execution.
            execution.touch();
        }

        @Override
        public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
            onTaskComplete(completedTask);
        }
    }
}
