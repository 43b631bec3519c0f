/*
 * Reads manager tasks over REST and returns them with their result turned from generic JSON into a
 * concrete Java type. Single-task lookups GET the task-by-id path, bulk polling POSTs a list of
 * ids to /tasks/poll, and queries GET /tasks with pairs built from an H4TaskQuery. Each lookup
 * accepts an optional site that is sent as a "site" parameter. The typed get converts the result
 * to a class the caller names. The other paths go through withResult, which converts the result to
 * the type named by the task's own resultType, using the TaskResultHelper.
 */
package com.vmware.h4.manager.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.spaf.H4TaskQuery;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.api.spaf.TaskUriBuilder;
import com.vmware.task.rest.client.TaskApi;
import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;

public class ManagerTaskClient extends TaskClient {
    /**
     * The anonymous subclass keeps the full generic type, so Jackson reads the page items as
     * H4ApiTask objects instead of plain maps.
     */
    protected static final TypeReference<QueryResult<H4ApiTask<?>>> QUERY_OF_H4_TASKS = new TypeReference<QueryResult<H4ApiTask<?>>>() { };
    protected final ManagerClient client;
    /**
     * Kept here as well as passed to the superclass, because withResult needs it to map a task's
     * resultType name to a Java type.
     */
    protected final TaskResultHelper taskResultHelper;
    private final TaskUriBuilder uriBuilder = new TaskUriBuilder();

    public ManagerTaskClient(ManagerClient client, TaskResultHelper taskResultHelper) {
        super(client, taskResultHelper);
        this.client = client;
        this.taskResultHelper = taskResultHelper;
    }

    @Override
    public <RT> H4ApiTask<RT> get(UUID taskId, Map<String, List<String>> headers, Class<RT> resultType) {
        return get(taskId, headers, Optional.empty(), resultType);
    }

    public <RT> H4ApiTask<RT> get(UUID taskId, Map<String, List<String>> headers, Optional<String> site, Class<RT> resultType) {
        final String uri = RequestHelper.buildUri(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()),
                "site", site)
                .toString();
        H4ApiTask<?> task = client.exchange(HttpMethod.GET, uri, null, headers, H4ApiTask.class);

        // A task that has not succeeded comes back as fetched, with its result left unconverted;
        // the cast to the requested type is unchecked.
        if (!task.isSucceeded()) {
            return (H4ApiTask<RT>) task;
        }

        return new H4ApiTask<>(
           task.id,
           task.user,
           task.workflowInfo,
           task.progress,
           task.state,
           task.lastUpdated,
           task.startTime,
           task.endTime,
           client.jsonConverter.mapper.convertValue(task.getResult(), resultType),
           TaskClient.getError(task),
           task.warnings,
           task.site
       );
    }

    @Override
    public H4ApiTask<?> get(UUID taskId, Map<String, List<String>> headers) {
        return get(taskId, headers, Optional.empty());
    }

    /**
     * Untyped lookup: withResult takes the result type from the task itself.
     */
    public H4ApiTask<?> get(UUID taskId, Map<String, List<String>> headers, Optional<String> site) {
        final String uri = RequestHelper.buildUri(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()),
                "site", site)
                .toString();
        final H4ApiTask<?> task = client.exchange(HttpMethod.GET, uri, null, headers, H4ApiTask.class);
        return withResult(task);
    }

    public List<H4ApiTask<?>> pollTasks(List<UUID> taskIds, Map<String, List<String>> headers) {
        return pollTasks(taskIds, headers, Optional.empty());
    }

    public List<H4ApiTask<?>> pollTasks(List<UUID> taskIds, Map<String, List<String>> headers, Optional<String> site) {
        // Each raw entry of the poll response is wrapped in an H4ApiTask and converted; the output
        // list keeps the response order.
        return bulkPoll(taskIds, headers, site).values.stream()
                .map(values -> withResult(new H4ApiTask<>(values)))
                .collect(Collectors.toList());
    }

    public TasksPollResponse bulkPoll(List<UUID> taskIds, Map<String, List<String>> headers) {
        return bulkPoll(taskIds, headers, Optional.empty());
    }

    public TasksPollResponse bulkPoll(List<UUID> taskIds, Map<String, List<String>> headers, Optional<String> site) {
        String uri = RequestHelper.buildUri("/tasks/poll",
                "site", site).toString();
        // The id list is the POST body, so many tasks are fetched in one round trip.
        return client.exchange(HttpMethod.POST, uri, taskIds, headers, TasksPollResponse.class);
    }

    public QueryResult<H4ApiTask<?>> get(H4TaskQuery query, Map<String, List<String>> headers) {
        return get(query, headers, Optional.empty());
    }

    public QueryResult<H4ApiTask<?>> get(H4TaskQuery query, Map<String, List<String>> headers, Optional<String> site) {
        final List<NameValuePair> pairs = uriBuilder.buildPairs(query);
        // The site pair is appended to the list that buildPairs returns, so that list must accept
        // additions.
        site.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("site", value)));
        String uri = RequestHelper.buildUri("/tasks", pairs).toString();
        QueryResult<H4ApiTask<?>> result = client.exchange(HttpMethod.GET, uri, null, headers, QUERY_OF_H4_TASKS);
        return result.mapItems(this::withResult);
    }

    protected H4ApiTask<?> withResult(H4ApiTask<?> task) {
        // tasks that have not succeeded or carry no result type are returned unchanged
        if (!task.isSucceeded() || task.resultType == null) {
            return task;
        }

        // taskResultHelper.getType turns the task's resultType into the target type for
        // convertValue; the rest of the task, including its error field as is, is copied into a
        // new object.
        Object result = client.jsonConverter.mapper.convertValue(task.getResult(), taskResultHelper.getType(task.resultType));

        return new H4ApiTask<>(
                task.id,
                task.user,
                task.workflowInfo,
                task.progress,
                task.state,
                task.lastUpdated,
                task.startTime,
                task.endTime,
                result,
                task.error,
                task.warnings,
                task.site
        );
    }
}
