// Stand-in for the task library's TaskClient: reads tasks of a remote service through its RestClient
// (GET /tasks/{id}, POST /tasks/poll) and types their results with a TaskResultHelper.
package com.vmware.task.rest.client;

import com.vmware.h4.api.error.ApiError;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.json.RestClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class TaskClient {

    protected final RestClient client;
    protected final TaskResultHelper taskResultHelper;

    public TaskClient(RestClient client, TaskResultHelper taskResultHelper) {
        this.client = client;
        this.taskResultHelper = taskResultHelper;
    }

    /** The error of a failed task; null otherwise. */
    public static ApiError getError(ApiTask<?> task) {
        return task.isFailed() ? task.error : null;
    }

    /** The task with its result converted to resultType when it succeeded. */
    @SuppressWarnings("unchecked")
    public <RT> ApiTask<RT> get(UUID taskId, Map<String, List<String>> headers, Class<RT> resultType) {
        ApiTask<?> task = client.exchange(HttpMethod.GET, String.format(TaskApi.TASK_BY_ID_FMT, taskId), null, headers,
                ApiTask.class);
        if (!task.isSucceeded()) {
            return (ApiTask<RT>) task;
        }
        return new ApiTask<>(task.id, task.user, task.workflowInfo, task.progress, task.state, task.lastUpdated,
                task.startTime, task.endTime, task.resultType,
                client.jsonConverter.mapper.convertValue(task.getResult(), resultType), getError(task), task.warnings);
    }

    /** The task with its result typed by its resultType. */
    public ApiTask<?> get(UUID taskId, Map<String, List<String>> headers) {
        return withResult(client.exchange(HttpMethod.GET, String.format(TaskApi.TASK_BY_ID_FMT, taskId), null, headers,
                ApiTask.class));
    }

    public List<? extends ApiTask<?>> pollTasks(List<UUID> taskIds) {
        return pollTasks(taskIds, null);
    }

    /** The tasks of the ids the remote side knows, results typed by their resultType. */
    public List<? extends ApiTask<?>> pollTasks(List<UUID> taskIds, Map<String, List<String>> headers) {
        return bulkPoll(taskIds, headers).values.stream()
                .map(values -> withResult(new ApiTask<>(values)))
                .collect(Collectors.toList());
    }

    public TasksPollResponse bulkPoll(List<UUID> taskIds, Map<String, List<String>> headers) {
        return client.exchange(HttpMethod.POST, TaskApi.TASKS_POLL, taskIds, headers, TasksPollResponse.class);
    }

    protected ApiTask<?> withResult(ApiTask<?> task) {
        if (!task.isSucceeded() || task.resultType == null) {
            return task;
        }
        Object result = client.jsonConverter.mapper.convertValue(task.getResult(),
                taskResultHelper.getType(task.resultType));
        return new ApiTask<>(task.id, task.user, task.workflowInfo, task.progress, task.state, task.lastUpdated,
                task.startTime, task.endTime, task.resultType, result, task.error, task.warnings);
    }
}
