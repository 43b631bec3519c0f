/*
 * Tracks tasks running on the H4 manager on behalf of local job executions. The constructor stores
 * its settings, then builds a TaskMonitor and schedules its work method every pollInterval
 * milliseconds on the given scheduler. The monitor gets task state through a refresher that
 * queries the manager as __system. registerTask links a remote task id to a ReplicationListener
 * carrying the job execution, its next step, its error handler and a progress range.
 */
package com.vmware.h4.cloud.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.client.TaskApi;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ManagerTaskMonitorService {
    protected static final TaskApi taskApi = new TaskApi();

    protected final ScheduledExecutorService scheduler;
    protected final long taskTimeout;
    protected final long taskQueuedTimeout;
    protected final long pollInterval;

    protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;
    protected final ManagerConnector managerConnector;
    protected final ApiTaskToTaskConverter converter;
    protected final JobEngine jobEngine;
    protected final TaskMonitor taskMonitor;
    protected final ObjectMapper mapper;

    public ManagerTaskMonitorService(long taskTimeout, long taskQueuedTimeout, long pollInterval,
                                     List<Class<? extends ThreadConfigurer<?>>> configurerClasses,
                                     ScheduledExecutorService scheduler,
                                     ApiTaskToTaskConverter converter,
                                     ManagerConnector managerConnector,
                                     JobEngine jobEngine,
                                     ObjectMapper mapper) {
        this.taskTimeout = taskTimeout;
        this.taskQueuedTimeout = taskQueuedTimeout;
        this.pollInterval = pollInterval;
        this.configurerClasses = configurerClasses;
        this.scheduler = scheduler;
        this.converter = converter;
        this.managerConnector = managerConnector;
        this.jobEngine = jobEngine;
        this.mapper = mapper;

        // This must come last, because taskMonitor() reads the converter, configurer classes,
        // timeouts, mapper, scheduler and poll interval set above. The first poll is scheduled
        // with zero delay.
        taskMonitor = taskMonitor();
    }

    /**
     * progressTo is the upper end of the progress range handed to the listener. The lower end is
     * the execution's progress at the moment of registration.
     */
    public <R, RT > void registerTask(
            JobExecution<R> execution, ApiTask<RT> remoteTask,
            ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError,
            int progressTo)
    {
        taskMonitor.register(remoteTask.id, new ReplicationListener<>(
                execution, jobEngine,
                nextStep, onError, execution.getProgress(), progressTo));
    }

    private TaskMonitor taskMonitor() {
        TaskMonitor monitor = new TaskMonitor(
                refresher(), configurerClasses, converter, taskTimeout, taskQueuedTimeout, mapper);

        scheduler.scheduleWithFixedDelay(() -> monitor.work(), 0, pollInterval, TimeUnit.MILLISECONDS);
        return monitor;
    }

    private TaskMonitor.TaskRefresher refresher() {
        // Built once and captured by the lambda, so every poll sends the same On-Behalf-Of header
        // naming __system.
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("On-Behalf-Of", List.of("__system"));

        return (taskIds) -> {
            // Each poll opens a system session and a fresh manager client, and closes both when
            // the poll returns or throws.
            try (SystemSession ignored = new SystemSession();
                 ManagerClient client = managerConnector.acquire()) {
                return client.task.pollTasks(taskIds, headers);
            }
        };
    }
}
