/*
 * Parks a job while work runs elsewhere, then continues it through a listener or callback once
 * that work ends. A remote task on a replicator is watched by a TaskMonitor and a
 * ReplicationListener; a child job runs through a ChildJobListener; several children run through a
 * ChildJobManager; tasks spread over several replicators are watched by a ChildTaskManager. After
 * registering, each suspending helper throws SuspendExecution, so the caller's execute never
 * returns normally from that point. The registered callback carries the job's progress range and a
 * nextStep function that later turns the remote or child result into this job's result. Task
 * polling opens its own session and replicator client on each refresh, independent of the client
 * used at registration.
 */
package com.vmware.h4.manager.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.task.H4ApiTaskToTaskConverter;
import com.vmware.h4.jobengine.ChildJobListener;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.replication.AbstractBaseJob;
import com.vmware.h4.manager.services.ReplicatorPeerClient;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.client.ChildTaskManager;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.client.TaskMonitorService;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SuspendableJob extends AbstractBaseJob {
    private static final Logger log = LoggerFactory.getLogger(SuspendableJob.class);

    @Autowired
    protected TaskMonitorService taskMonitorService;
    @Autowired
    protected ObjectMapper mapper;

    protected <R, RT> R nextStep(JobExecution<R> execution, ApiTask<RT> remoteTask, UUID replicatorId, int maxProgress,
            ReplicationListener.NextStep<R, RT> nextStep) {
        // Without an explicit error handler, a remote task failure is passed straight to the
        // execution's onFail.
        return nextStep(execution, remoteTask, replicatorId, maxProgress, nextStep, e -> execution.onFail(e));
    }

    protected <R, RT> R nextStep(JobExecution<R> execution, ApiTask<RT> remoteTask, UUID replicatorId, int maxProgress,
            ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
        // The peer client is only needed to build the monitor, so it is closed before the suspend
        // is thrown below.
        try (ReplicatorPeerClient client = replicatorConnector.acquire(replicatorId)){
            // The listener gets the current progress and maxProgress, so remote progress fills the
            // job's progress from where it stands now up to maxProgress.
            taskMonitor(replicatorId, client).register(remoteTask.id,
                    new ReplicationListener<>(execution, jobEngine, nextStep, onError, execution.getProgress(), maxProgress));
            log.debug("Suspending execution for task {}, waiting for remote task {} to complete",
                    execution.task.id, remoteTask.id);
        };
        // Always thrown, so R is never actually returned; the listener's nextStep produces the job
        // result later.
        throw new SuspendExecution();
    }

    /**
     * Runs a child job and suspends this job until the child finishes.
     *
     * @param <CR> result type of the child job
     * @param <PR> result type of this job
     * @param onChildFail handler for child failure; when null the failure is propagated to this job
     * @param nextStep converts the child's result into this job's result
     */
    protected <CR, PR> PR childJob(Job<CR> childJob, JobExecution<PR> parentExecution, int progressFrom, int progressTo,
                                   Consumer<Exception> onChildFail, Function<CR, PR> nextStep) {
        // The listener maps the child's 0 to 100 progress onto progressFrom to progressTo of the
        // parent and applies nextStep to the child's result.
        ChildJobListener<CR, PR> listener = new ChildJobListener<CR, PR>(parentExecution, progressFrom, progressTo, nextStep, jobEngine) {
            @Override
            public void onFail(Exception e) {
                // A supplied handler replaces the default, so super.onFail is skipped and the
                // parent is not failed by the listener itself.
                if (onChildFail != null) {
                    onChildFail.accept(e);
                } else {
                    super.onFail(e);
                }
            }

            @Override
            public void onCompleted(Task<CR> completedTask) {
                // Child warnings are copied to the parent before super completes the child, so
                // they are recorded even if nextStep then fails; a null task or null warning list
                // is skipped.
                if (completedTask != null && completedTask.warnings != null) {
                    completedTask.warnings.forEach(parentExecution::onWarning);
                }
                super.onCompleted(completedTask);
            }
        };
        // The child runs as the same user as the parent, and the listener is registered at launch
        // so no completion is missed before this job suspends.
        jobEngine.execute(parentExecution.user, true,
                childJob, listener);
        return suspendExecution();
    }

    protected <CR, PR> PR childJob(Job<CR> childJob, JobExecution<PR> parentExecution, int progressFrom, int progressTo,
                                   Function<CR, PR> nextStep) {
        return childJob(childJob, parentExecution, progressFrom, progressTo, null, nextStep);
    }

    public <CR, PR> PR fork(JobExecution<PR> parentExecution, double progressFrom, double progressTo,
            List<Job<CR>> childJobs, ChildJobManager.OnError<CR, PR> onError, Function<List<CR>, PR> nextStep) {
        // The children's results are gathered into one list for nextStep; the bounds here are
        // doubles, unlike the int bounds of childJob.
        ChildJobManager<CR, PR> jobMgr = new ChildJobManager<>(parentExecution, progressFrom, progressTo,
                childJobs, onError, nextStep, ThreadConfig.THREAD_CONFIGURERS);
        jobMgr.fork(parentExecution.user, jobEngine, ThreadConfig.FORK_THREAD_CONFIGURERS);
        return null;
    }

    /**
     * Generic return type lets callers write return suspendExecution() in a method of any result
     * type.
     */
    protected <R> R suspendExecution() {
        throw new SuspendExecution();
    }

    protected TaskMonitor taskMonitor(UUID replicatorId, ReplicatorPeerClient client) {
        // Monitors are looked up by the replicator id as a string, poll through the refresher
        // below and parse task JSON with the client's mapper.
        return taskMonitorService.taskMonitor(replicatorId.toString(), refresher(replicatorId),
                new H4ApiTaskToTaskConverter(), client.jsonConverter.mapper);
    }

    protected TaskMonitor.TaskRefresher refresher(UUID replicatorId) {
        // Each refresh runs in a new system session and acquires a fresh client for the
        // replicator, so polling does not rely on any client that was closed after registration.
        return taskIds -> {
            try (SystemSession session = new SystemSession()) {
                ReplicatorInfo replicator = findReplicator(replicatorId);
                try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
                    return client.task.pollTasks(taskIds, client.onBehalfOfSystem());
                }
            }
        };
    }

    /**
     * Suspend job execution and wait while all remote tasks complete.
     * @param onError biconsumer of succeeded and failed task lists
     */
    protected <R, RT> R multiNextStep(JobExecution<R> jobExecution, Map<UUID, List<ApiTask<RT>>> replicatorToTaskIds,
                                      int progressTo, Function<List<RT>, R> nextStep, BiConsumer<List<Task<RT>>, List<Task<RT>>> onError) {
        // Progress is captured before validation. Example: current progress 20 and progressTo 80
        // give a range of 60.
        final int progressStart = jobExecution.getProgress();
        final int progressRange = progressTo - progressStart;
        if (replicatorToTaskIds == null || replicatorToTaskIds.isEmpty()) {
            throw new IllegalArgumentException("At least one replicator should be given");
        }
        // Each replicator gets its own monitor, and each ApiTask list is reduced to its task ids.
        Map<TaskMonitor, List<UUID>> monitorToTaskIds = replicatorToTaskIds.entrySet().stream()
                .collect(Collectors.toMap(e -> taskMonitor(e.getKey()),
                        e -> e.getValue().stream().map(t -> t.id).collect(Collectors.toList())));
        ChildTaskManager<RT> mgr = new ChildTaskManager<>(monitorToTaskIds,
                // reflect progress to this job
                totalProgress -> {
                    // totalProgress is a 0 to 100 figure for all tasks. With start 20 and range
                    // 60, a total of 50 gives 20 + 0.5 × 60 = 50.
                    double parentProgress = progressStart + (totalProgress / 100.0) * progressRange;
                    jobExecution.onProgress(parentProgress);
                },
                // on completion, resume
                succeeded -> {
                    // Warnings are forwarded before resuming. nextStep then gets the results in
                    // the order of the succeeded list.
                    succeeded.stream().flatMap(t -> t.warnings.stream()).forEach(jobExecution::onWarning);
                    jobEngine.resume(jobExecution,
                            je -> nextStep.apply(succeeded.stream().map(Task::getResult).collect(Collectors.toList())));
                },
                (succeeded, failed) -> {
                    // On failure the job is not resumed here. Warnings from both lists are kept,
                    // and the caller's onError decides what happens to the job.
                    log.warn("Remote task failures {}", failed);
                    succeeded.stream().flatMap(t -> t.warnings.stream()).forEach(jobExecution::onWarning);
                    failed.stream().flatMap(t -> t.warnings.stream()).forEach(jobExecution::onWarning);
                    onError.accept(succeeded, failed);
                });
        // Monitoring starts before the suspend is thrown, so no callback can be registered too
        // late.
        mgr.startMonitoring();
        return suspendExecution();
    }

    protected TaskMonitor taskMonitor(UUID replicatorId) {
        // The client only serves to build the monitor and is closed on return; later polls go
        // through the refresher's own clients.
        try (ReplicatorPeerClient client = replicatorConnector.acquire(replicatorId)) {
            return taskMonitor(replicatorId, client);
        }
    }

}
