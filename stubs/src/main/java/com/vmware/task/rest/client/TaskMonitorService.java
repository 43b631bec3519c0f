// Stand-in for the task library's TaskMonitorService: one TaskMonitor per remote service (key), each polled on the
// scheduler every pollInterval ms until stopMonitor.
package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskMonitorService {

    protected final long taskTimeout;
    protected final long taskQueuedTimeout;
    protected final long pollInterval;
    protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;
    protected final ScheduledExecutorService scheduler;

    private final Map<String, TaskMonitor> monitors = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> polls = new ConcurrentHashMap<>();

    public TaskMonitorService(long taskTimeout, long taskQueuedTimeout, long pollInterval,
                              List<Class<? extends ThreadConfigurer<?>>> configurerClasses,
                              ScheduledExecutorService scheduler) {
        this.taskTimeout = taskTimeout;
        this.taskQueuedTimeout = taskQueuedTimeout;
        this.pollInterval = pollInterval;
        this.configurerClasses = configurerClasses;
        this.scheduler = scheduler;
    }

    /** The monitor of the key; the first call for a key creates it with these arguments and starts polling. */
    public synchronized TaskMonitor taskMonitor(String key, TaskMonitor.TaskRefresher refresher,
                                                ApiTaskToTaskConverter converter, ObjectMapper mapper) {
        TaskMonitor monitor = monitors.get(key);
        if (monitor == null) {
            TaskMonitor created = new TaskMonitor(refresher, configurerClasses, converter, taskTimeout,
                    taskQueuedTimeout, mapper);
            monitors.put(key, created);
            polls.put(key, scheduler.scheduleWithFixedDelay(created::work, 0, pollInterval, TimeUnit.MILLISECONDS));
            monitor = created;
        }
        return monitor;
    }

    /** Stops polling for the key; its watched tasks are dropped. */
    public synchronized void stopMonitor(String key) {
        monitors.remove(key);
        ScheduledFuture<?> poll = polls.remove(key);
        if (poll != null) {
            poll.cancel(false);
        }
    }
}
