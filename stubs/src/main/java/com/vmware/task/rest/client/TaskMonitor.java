// Stand-in for the task library's TaskMonitor: watches remote tasks for registered listeners. Each work() call
// fetches all watched tasks at once through the refresher, reports progress to the listeners and, when a task is
// completed, converts it to a job engine task and hands it to onComplete. A task that shows no change for
// taskTimeout ms (taskQueuedTimeout ms while QUEUED), or that cannot be fetched for that long, is completed as
// failed with a TimeoutException. Listeners run with the thread configuration captured at registration.
package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskMonitor {

    private static final Logger log = LoggerFactory.getLogger(TaskMonitor.class);

    /** Fetches the current state of the given tasks; tasks it does not return count as unchanged. */
    @FunctionalInterface
    public interface TaskRefresher {
        @SuppressWarnings("rawtypes")
        List<? extends ApiTask> refresh(List<UUID> taskIds) throws Exception;
    }

    public interface TaskListener<RT> {
        void onUpdate(Task<RT> task);

        void onComplete(Task<RT> task);
    }

    private static final class Watch {
        final TaskListener<Object> listener;
        final List<ThreadConfigurer<?>> configurers;
        final long timeout;
        volatile long lastChange = System.currentTimeMillis();
        volatile int progress = -1;
        volatile long lastUpdated = Long.MIN_VALUE;

        Watch(TaskListener<Object> listener, List<ThreadConfigurer<?>> configurers, long timeout) {
            this.listener = listener;
            this.configurers = configurers;
            this.timeout = timeout;
        }
    }

    protected final TaskRefresher refresher;
    protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;
    protected final ApiTaskToTaskConverter converter;
    protected final long taskTimeout;
    protected final long taskQueuedTimeout;
    protected final ObjectMapper mapper;

    private final Map<UUID, Watch> watches = new ConcurrentHashMap<>();

    public TaskMonitor(TaskRefresher refresher, List<Class<? extends ThreadConfigurer<?>>> configurerClasses,
                       ApiTaskToTaskConverter converter, long taskTimeout, long taskQueuedTimeout, ObjectMapper mapper) {
        this.refresher = refresher;
        this.configurerClasses = configurerClasses == null ? Collections.emptyList() : configurerClasses;
        this.converter = converter;
        this.taskTimeout = taskTimeout;
        this.taskQueuedTimeout = taskQueuedTimeout;
        this.mapper = mapper;
    }

    public <RT> void register(UUID taskId, TaskListener<RT> listener) {
        register(taskId, listener, taskTimeout);
    }

    /** Watches the task for the listener; timeout: ms without change after which a running task fails. */
    @SuppressWarnings("unchecked")
    public <RT> void register(UUID taskId, TaskListener<RT> listener, long timeout) {
        watches.put(taskId, new Watch((TaskListener<Object>) (TaskListener<?>) listener,
                ThreadConfigurer.initializeAll(configurerClasses), timeout));
    }

    public void unregister(UUID taskId) {
        watches.remove(taskId);
    }

    /** The ids of the watched tasks. */
    public List<UUID> taskIds() {
        return new ArrayList<>(watches.keySet());
    }

    /** One round: fetch all watched tasks and notify their listeners. Never throws. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void work() {
        if (watches.isEmpty()) {
            return;
        }
        List<UUID> ids = new ArrayList<>(watches.keySet());
        Map<UUID, ApiTask<Object>> fetched = new HashMap<>();
        try {
            List<? extends ApiTask> tasks = refresher.refresh(ids);
            if (tasks != null) {
                for (ApiTask t : tasks) {
                    if (t != null && t.id != null) {
                        fetched.put(t.id, t);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Unable to refresh tasks {}", ids, e);
        }
        long now = System.currentTimeMillis();
        for (UUID id : ids) {
            Watch watch = watches.get(id);
            if (watch == null) {
                continue;
            }
            ApiTask<Object> apiTask = fetched.get(id);
            try {
                if (apiTask != null && apiTask.isCompleted()) {
                    if (watches.remove(id, watch)) {
                        notify(watch, converter.toTask(apiTask), true);
                    }
                } else if (apiTask != null && (apiTask.progress != watch.progress || apiTask.lastUpdated != watch.lastUpdated)) {
                    watch.progress = apiTask.progress;
                    watch.lastUpdated = apiTask.lastUpdated;
                    watch.lastChange = now;
                    notify(watch, converter.toTask(apiTask), false);
                } else {
                    boolean queued = apiTask != null && apiTask.state == Task.State.QUEUED;
                    long limit = queued ? Math.max(taskQueuedTimeout, watch.timeout) : watch.timeout;
                    if (now - watch.lastChange > limit && watches.remove(id, watch)) {
                        log.warn("Task {} made no progress for {} ms", id, now - watch.lastChange);
                        Task<Object> base = apiTask != null
                                ? converter.toTask(apiTask)
                                : new Task<>(id, null, null, 0, Task.State.RUNNING, now, now, -1, null, null, null);
                        notify(watch, base.fail(new TimeoutException(
                                "Task " + id + " made no progress for " + (now - watch.lastChange) + " ms")), true);
                    }
                }
            } catch (RuntimeException e) {
                log.error("Failed to handle update of task {}", id, e);
            }
        }
    }

    private void notify(Watch watch, Task<Object> task, boolean completed) {
        watch.configurers.forEach(ThreadConfigurer::configure);
        try {
            if (completed) {
                watch.listener.onComplete(task);
            } else {
                watch.listener.onUpdate(task);
            }
        } catch (RuntimeException e) {
            log.error("Task listener failed for task {}", task.id, e);
        } finally {
            watch.configurers.forEach(ThreadConfigurer::clear);
        }
    }
}
