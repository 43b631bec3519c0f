// Stand-in for the task library's TaskPoller: waits for a task to complete by fetching it every pollInterval ms,
// at most timeout ms (then it throws).
package com.vmware.task.rest.client;

import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class TaskPoller {

    public static final long DEFAULT_POLL_INTERVAL = 100;
    public static final long DEFAULT_TIMEOUT = 10 * 1000;

    public <T extends ApiTask<?>> T waitForTask(Supplier<T> fetch, long pollInterval, long timeout) {
        return waitForTask(fetch, Function.identity(), null, pollInterval, timeout);
    }

    /**
     * Fetches, maps and hands each fetched task to onFetch (when given) until it is completed; returns the
     * completed task.
     */
    public <T extends ApiTask<?>> T waitForTask(Supplier<T> fetch, Function<T, T> map, Consumer<T> onFetch,
                                                long pollInterval, long timeout) {
        final long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            T task = map.apply(fetch.get());
            if (onFetch != null) {
                onFetch.accept(task);
            }
            if (task.isCompleted()) {
                return task;
            }
            long now = System.currentTimeMillis();
            if (now >= deadline) {
                throw new IllegalStateException(new TimeoutException(
                        "Task " + task.id + " did not complete within " + timeout + " ms"));
            }
            try {
                Thread.sleep(Math.max(1, Math.min(pollInterval, deadline - now)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for task " + task.id, e);
            }
        }
    }

    public <RT> ApiTask<RT> waitForTask(TaskClient client, UUID taskId, Consumer<ApiTask<RT>> onFetch,
                                        Map<String, List<String>> headers, Class<RT> resultType,
                                        long pollInterval, long timeout) {
        return waitForTask(() -> client.get(taskId, headers, resultType), Function.identity(), onFetch,
                pollInterval, timeout);
    }

    public <RT> ApiTask<RT> waitForTask(TaskClient client, UUID taskId, Consumer<ApiTask<RT>> onFetch,
                                        Map<String, List<String>> headers, Class<RT> resultType) {
        return waitForTask(client, taskId, onFetch, headers, resultType, DEFAULT_POLL_INTERVAL, DEFAULT_TIMEOUT);
    }
}
