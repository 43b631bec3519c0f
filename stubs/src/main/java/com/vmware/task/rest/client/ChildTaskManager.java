// Stand-in for the task library's ChildTaskManager: waits for a group of remote tasks (spread over monitors),
// reports their average progress (0..100) and, once all are completed, calls onSuccess with the tasks when none
// failed, else onError with the succeeded and failed tasks.
package com.vmware.task.rest.client;

import com.vmware.h4.jobengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

public class ChildTaskManager<RT> {

    protected final Map<TaskMonitor, List<UUID>> monitorToTaskIds;
    protected final DoubleConsumer onProgress;
    protected final Consumer<List<Task<RT>>> onSuccess;
    protected final BiConsumer<List<Task<RT>>, List<Task<RT>>> onError;

    private final List<UUID> order = new ArrayList<>();
    private final Map<UUID, Integer> progress = new ConcurrentHashMap<>();
    private final Map<UUID, Task<RT>> completed = new ConcurrentHashMap<>();
    private final AtomicBoolean done = new AtomicBoolean();

    public ChildTaskManager(Map<TaskMonitor, List<UUID>> monitorToTaskIds, DoubleConsumer onProgress,
                            Consumer<List<Task<RT>>> onSuccess, BiConsumer<List<Task<RT>>, List<Task<RT>>> onError) {
        if (monitorToTaskIds == null || monitorToTaskIds.values().stream().allMatch(List::isEmpty)) {
            throw new IllegalArgumentException("At least one task needs to be given");
        }
        this.monitorToTaskIds = monitorToTaskIds;
        this.onProgress = onProgress;
        this.onSuccess = onSuccess;
        this.onError = onError;
        monitorToTaskIds.values().forEach(order::addAll);
        order.forEach(id -> progress.put(id, 0));
    }

    /** Starts watching with each monitor's own idle timeout. */
    public void startMonitoring() {
        monitorToTaskIds.forEach((monitor, ids) -> ids.forEach(id -> monitor.register(id, new Listener(id))));
    }

    /** Starts watching; a task without change for timeout ms fails. */
    public void startMonitoring(long timeout) {
        monitorToTaskIds.forEach((monitor, ids) -> ids.forEach(id -> monitor.register(id, new Listener(id), timeout)));
    }

    private class Listener implements TaskMonitor.TaskListener<RT> {
        private final UUID id;

        Listener(UUID id) {
            this.id = id;
        }

        @Override
        public void onUpdate(Task<RT> task) {
            progress.put(id, Math.max(0, Math.min(100, task.progress)));
            reportProgress();
        }

        @Override
        public void onComplete(Task<RT> task) {
            progress.put(id, 100);
            completed.put(id, task);
            reportProgress();
            if (completed.size() == order.size() && done.compareAndSet(false, true)) {
                List<Task<RT>> succeeded = new ArrayList<>();
                List<Task<RT>> failed = new ArrayList<>();
                for (UUID taskId : order) {
                    Task<RT> t = completed.get(taskId);
                    (t.isFailed() ? failed : succeeded).add(t);
                }
                if (failed.isEmpty()) {
                    onSuccess.accept(succeeded);
                } else {
                    onError.accept(succeeded, failed);
                }
            }
        }

        private void reportProgress() {
            if (onProgress != null) {
                onProgress.accept(progress.values().stream().mapToInt(Integer::intValue).average().orElse(0));
            }
        }
    }
}
