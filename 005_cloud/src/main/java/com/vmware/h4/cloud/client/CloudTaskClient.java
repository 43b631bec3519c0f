/*
 * Fetches, queries and polls tasks over a REST client and converts each task's raw result into a
 * typed object with the client's JSON mapper. The target type is either a class the caller names
 * or the type the result helper maps from the task's resultType. Every request can carry an
 * optional site query parameter. Task queries also send the query's filter pairs and any source
 * and destination org.
 */
package com.vmware.h4.cloud.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.api.spaf.TaskUriBuilder;
import com.vmware.task.rest.client.TaskApi;
import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudTaskClient {

    /**
     * Type token that tells Jackson to read a query page whose items are C4ApiTask objects with an
     * unknown result type.
     */
    protected static final TypeReference<QueryResult<C4ApiTask<?>>> QUERY_OF_C4_TASKS = new TypeReference<QueryResult<C4ApiTask<?>>>() {
    };

    public final RestClient                     client;
    public final TaskResultHelper               taskResultHelper;
    /**
     * Turns the common filter fields of a C4TaskQuery into query parameters.
     */
    private final TaskUriBuilder                uriBuilder = new TaskUriBuilder();

    public CloudTaskClient(RestClient client, TaskResultHelper taskResultHelper) {
        this.client = client;
        this.taskResultHelper = taskResultHelper;
    }

    /**
     * A task that has not succeeded is returned as fetched through an unchecked cast, with its
     * result left unconverted. A succeeded task is copied with its result converted to resultType
     * and its error taken from TaskClient.getError.
     */
    public <RT> C4ApiTask<RT> get(UUID taskId, Map<String, List<String>> headers, Class<RT> resultType, Optional<String> site) {
        C4ApiTask<?> task = client.get(RequestHelper.buildUri(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()),
                getNameValuePairs(site)).toString(), headers, C4ApiTask.class);
        if(!task.isSucceeded()) {
            return (C4ApiTask<RT>) task;
        }
        return new C4ApiTask<>(task.id, task.user, task.workflowInfo, task.progress, task.state, task.lastUpdated,
                task.startTime, task.endTime, task.resultType,
                client.jsonConverter.mapper.convertValue(task.result, resultType), TaskClient.getError(task),
                task.warnings, task.site);
    }

    /**
     * Unlike the typed overload, the result type comes from the task's own resultType through
     * withResult.
     */
    public C4ApiTask<?> get(UUID taskId, Map<String, List<String>> headers, Optional<String> site) {
        C4ApiTask<?> task = client.get(RequestHelper.buildUri(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()),
                getNameValuePairs(site)).toString(), headers, C4ApiTask.class);
        return withResult(task);
    }

    public QueryResult<C4ApiTask<?>> get(C4TaskQuery query, Map<String, List<String>> headers,
            Optional<String> site) {
        // Each item on the returned page is passed through withResult before the page is handed
        // back.
        return client.get(RequestHelper.buildUri("/tasks", getNameValuePairs(query, site)).toString(), headers,
                QUERY_OF_C4_TASKS).mapItems(task -> withResult(task));
    }

    /**
     * The poll response holds flat rows of values, and each row is rebuilt into a C4ApiTask before
     * its result is converted. A row that fails to convert fails the whole call, whereas bulkPoll
     * drops that row and carries on.
     */
    public List<C4ApiTask<?>> poll(List<UUID> taskIds, Map<String, List<String>> headers, Optional<String> site) {
        return client
                .exchange(HttpMethod.POST, RequestHelper.buildUri("/tasks/poll", getNameValuePairs(site)).toString(),
                        taskIds, headers, TasksPollResponse.class)
                .values.stream().map(flat -> withResult(new C4ApiTask<>(flat))).collect(Collectors.toList());
    }

    /**
     * Converts each task's result and then flattens the task again, so the caller gets the same
     * row format under the original property names.
     */
    public TasksPollResponse bulkPoll(List<UUID> taskIds, Map<String, List<String>> headers, Optional<String> site) {
        TasksPollResponse tasksPollResponse = client
                .exchange(HttpMethod.POST, RequestHelper.buildUri("/tasks/poll", "site", site).toString(), taskIds,
                        headers, TasksPollResponse.class);
        List<List<Object>> newValues = new ArrayList<>();
        tasksPollResponse.values.forEach(values -> {
            try {
                C4ApiTask<?> task = new C4ApiTask<>(values);
                task = withResult(task);
                newValues.add(task.flatten());
            } catch (Exception ignored) {
                // tasks that cannot be converted are left out of the response
            }
        });
        return new TasksPollResponse(tasksPollResponse.propertyNames, newValues);
    }

    /**
     * Pairs are added in order: site first, then the query's filter pairs, then sourceOrg and
     * destinationOrg when present. A null query with an empty site gives an empty list.
     */
    protected List<NameValuePair> getNameValuePairs(C4TaskQuery query, Optional<String> site) {
        List<NameValuePair> params = new ArrayList<>();
        if (site.isPresent()) {
            params.add(new BasicNameValuePair("site", site.get()));
        }
        if (query != null) {
            params.addAll(uriBuilder.buildPairs(query));

            query.sourceOrg.ifPresent(value -> params.add(RequestHelper.buildNameValuePair("sourceOrg", value)));
            query.destinationOrg
                    .ifPresent(value -> params.add(RequestHelper.buildNameValuePair("destinationOrg", value)));
        }
        return params;
    }

    protected List<NameValuePair> getNameValuePairs(Optional<String> site) {
        return getNameValuePairs(null, site);
    }

    protected C4ApiTask<?> withResult(C4ApiTask<?> task) {
        // Tasks that have not succeeded, or that have no resultType, are returned unchanged.
        if (!task.isSucceeded() || task.resultType == null) {
            return task;
        }
        // taskResultHelper.getType maps the task's resultType name to the Java type that the
        // result is converted into.
        Object result = client.jsonConverter.mapper.convertValue(task.getResult(),
                taskResultHelper.getType(task.resultType));
        return new C4ApiTask<>(task.id, task.user, task.workflowInfo, task.progress, task.state,
                task.lastUpdated, task.startTime, task.endTime, result, task.error, task.warnings, task.site);
    }
}
