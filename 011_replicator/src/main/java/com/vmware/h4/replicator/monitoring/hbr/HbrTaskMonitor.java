/*
 * Polls HBR on a fixed delay for the state of every registered remote task and passes each result
 * to that task's listener. register adds a listener keyed by the task's moref value, and init, run
 * on Spring context refresh, starts the loop. Each poll snapshots the keys, bulk-fetches their
 * TaskInfo, and drops a task once it succeeds, fails or is missing from the reply. If the fetch
 * itself throws, the tasks are recorded as ghosts with the time they were first missed and kept
 * alive until taskTimeout passes, then reported as monitoring errors. Listener calls are wrapped
 * so one failing listener does not stop the rest.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.replicator.util.HbrTaskFinder;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.util.MoRef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public class HbrTaskMonitor {
    private static final Logger log = LoggerFactory.getLogger(HbrTaskMonitor.class);

    /**
     * A ConcurrentHashMap lets register add entries while a poll is reading or removing them.
     */
    private final Map<String, TaskListener> taskMap = new ConcurrentHashMap<>();
    /**
     * Maps a task id to the wall-clock millis when a fetch first failed for it. putIfAbsent keeps
     * that first time, and a later successful fetch or a disappearance clears the entry.
     */
    private final Map<String, Long> ghostTasks = new HashMap<>();

    private final HbrTaskFinder finder;
    /**
     * Milliseconds a task may stay unreachable, counted from its ghostTasks time, before it is
     * given up.
     */
    private final long taskTimeout;
    private final ScheduledExecutorService scheduler;
    private final long pollInterval;

    public HbrTaskMonitor(ScheduledExecutorService scheduler,
                          long taskTimeout,
                          long pollInterval,
                          HbrTaskFinder finder)
    {
        this.finder = finder;
        this.taskTimeout = taskTimeout;
        this.scheduler = scheduler;
        this.pollInterval = pollInterval;
    }

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        // Runs immediately, then waits pollInterval milliseconds after each run ends, so runs of
        // this poll never overlap.
        scheduler.scheduleWithFixedDelay(this::work, 0, pollInterval, TimeUnit.MILLISECONDS);
    }

    public void register(ManagedObjectReference hbrTask, TaskListener listener) {
        // putIfAbsent checks and inserts atomically, so a second listener for the same task id is
        // rejected instead of replacing the first.
        if (taskMap.putIfAbsent(hbrTask.getValue(), listener) != null) {
            throw new IllegalStateException("A listener for task " + hbrTask + " already exists");
        }
        log.debug("Now monitoring remote task: {}", hbrTask);
    }

    /**
     * Everything is caught because an exception escaping a scheduleWithFixedDelay task would
     * cancel all later runs.
     */
    private void work() {
        try {
            pollAndNotify();
        } catch (Exception e) {
            log.debug("Unexpected exception occurred during hbr task monitoring", e);
            log.debug("Current state: tasks({}), ghostTasks({})", taskMap.keySet(), ghostTasks.keySet());
        }
    }

    private void pollAndNotify() {
        // Works on a copy, so tasks registered during this poll wait for the next one, and the set
        // can be trimmed below without touching taskMap.
        Set<String> monitoredTasks = new HashSet<>(taskMap.keySet());

        Map<String, TaskInfo> retrievedTasks;
        try {
            // If the bulk call fails, no task in the snapshot has news. All of them become ghosts;
            // those past the timeout are failed and the rest are kept alive.
            retrievedTasks = finder.bulkGetTaskInfos(monitoredTasks);
        } catch (Exception e) {
            log.debug("Unable to retrieve tasks {}", monitoredTasks, e);
            populateGhostTasks(monitoredTasks);
            processGhostTasks();
            return;
        }

        retrievedTasks.forEach((taskId, info) -> {
            TaskInfo.State state = info.getState();
            log.debug("The state of task {} is {}", taskId, state);

            TaskListener listener = taskMap.get(taskId);
            // Terminal states remove the listener before calling it, so it is notified at most
            // once. Any other state only reports progress and keeps monitoring the task.
            if (TaskInfo.State.success.equals(state)) {
                taskMap.remove(taskId);
                executeHandler(() -> listener.onSuccess(info));
            } else if (TaskInfo.State.error.equals(state)) {
                taskMap.remove(taskId);
                executeHandler(() -> listener.onError(info));
            } else {
                executeHandler(() -> listener.onUpdate(info));
            }
            // A task seen again is no longer a ghost, so its unreachable time starts fresh if a
            // later fetch fails.
            ghostTasks.remove(taskId);
        });

        // Tasks that HBR did not return are reported as monitoring errors
        monitoredTasks.removeAll(retrievedTasks.keySet());

        // Here HBR answered but left the task out, so it is treated as gone at once, without the
        // ghost grace period.
        monitoredTasks.forEach(taskId -> {
            ghostTasks.remove(taskId);
            TaskListener listener = taskMap.remove(taskId);
            executeHandler(() -> listener.onMonitoringError(new MoRef(Task.class, taskId)));
        });
    }

    private void processGhostTasks() {
        final Set<String> expiredTasks = new HashSet<>();

        ghostTasks.forEach((taskId, taskTimeout) -> {
            final long now = System.currentTimeMillis();
            // The lambda parameter named taskTimeout holds the first-missed time; the field is
            // reached through HbrTaskMonitor.this. For example, if the task was first missed at
            // 10000 ms and the timeout is 60000 ms, the task expires once now reaches 70000.
            final long expirationDate = taskTimeout + HbrTaskMonitor.this.taskTimeout;
            final boolean expired = expirationDate <= now;

            if (expired) {
                log.debug("Task {} was last seen at {} - it timed out at {}", taskId, taskTimeout, now);
                TaskListener listener = taskMap.remove(taskId);
                expiredTasks.add(taskId);
                executeHandler(() -> listener.onMonitoringError(new MoRef(Task.class, taskId)));
            } else {
                log.trace("Waiting for taskId {} - it has {} seconds left", taskId, (expirationDate - now) / 1000);
                // Unexpired ghosts get keepAlive on every failed poll, which HbrTaskListener turns
                // into a touch of its job execution.
                taskMap.get(taskId).keepAlive();
            }
        });

        // Expired ids are removed after the loop, because removing entries from a HashMap inside
        // its own forEach throws ConcurrentModificationException.
        ghostTasks.keySet().removeAll(expiredTasks);
        taskMap.keySet().removeAll(expiredTasks);
    }

    private void populateGhostTasks(Set<String> tasks) {
        final long now = System.currentTimeMillis();
        tasks.forEach(taskId -> ghostTasks.putIfAbsent(taskId, now));
    }

    private void executeHandler(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            log.error("Unexpected error when executing task listener callback", e);
        }
    }

    /**
     * Callbacks invoked by the poll loop. onSuccess, onError and onMonitoringError end monitoring
     * of a task, while onUpdate and keepAlive may be called on every poll.
     */
    public static interface TaskListener {
        void onSuccess(TaskInfo taskInfo);
        void onError(TaskInfo taskInfo);
        void onMonitoringError(ManagedObjectReference taskRef);
        void onUpdate(TaskInfo taskInfo);
        void keepAlive();
    }
}
