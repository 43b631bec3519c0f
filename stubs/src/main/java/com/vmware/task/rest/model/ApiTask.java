// Stand-in for the task library's ApiTask: a job engine task as sent over REST. The result is typed by R; its
// type name travels in resultType (see TaskResultHelper). flatten() and the List constructor give the row form
// used by bulk polls, in the order of PROPERTY_NAMES.
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.client.TaskResultHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ApiTask<R> {

    public static final List<String> PROPERTY_NAMES = Collections.unmodifiableList(Arrays.asList(
            "id", "user", "workflowInfo", "progress", "state", "lastUpdated", "startTime", "endTime",
            "resultType", "result", "error", "warnings"));

    /** Turns the JSON form of row values (maps, strings, numbers) back into objects. */
    private static final ObjectMapper ROW_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public final UUID id;
    public final String user;
    public final ApiWorkflowInfo workflowInfo;
    public final int progress;
    public final Task.State state;
    public final long lastUpdated;
    public final long startTime;
    public final long endTime;
    public final String resultType;
    public final R result;
    public final ApiError error;
    public final List<ResultWarning> warnings;

    @JsonCreator
    public ApiTask(@JsonProperty("id") UUID id,
                   @JsonProperty("user") String user,
                   @JsonProperty("workflowInfo") ApiWorkflowInfo workflowInfo,
                   @JsonProperty("progress") int progress,
                   @JsonProperty("state") Task.State state,
                   @JsonProperty("lastUpdated") long lastUpdated,
                   @JsonProperty("startTime") long startTime,
                   @JsonProperty("endTime") long endTime,
                   @JsonProperty("resultType") String resultType,
                   @JsonProperty("result") R result,
                   @JsonProperty("error") ApiError error,
                   @JsonProperty("warnings") List<ResultWarning> warnings) {
        this.id = id;
        this.user = user;
        this.workflowInfo = workflowInfo;
        this.progress = progress;
        this.state = state;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
        this.endTime = endTime;
        this.resultType = resultType;
        this.result = result;
        this.error = error;
        this.warnings = warnings == null ? Collections.emptyList() : warnings;
    }

    /** resultType is derived from the result. */
    public ApiTask(UUID id, String user, ApiWorkflowInfo workflowInfo, int progress, Task.State state,
                   long lastUpdated, long startTime, long endTime, R result, ApiError error,
                   List<ResultWarning> warnings) {
        this(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
                TaskResultHelper.determineResultType(result), result, error, warnings);
    }

    /** A row of flatten(), possibly after a JSON round trip; the first PROPERTY_NAMES.size() values are read. */
    @SuppressWarnings("unchecked")
    public ApiTask(List<Object> values) {
        this(ROW_MAPPER.convertValue(values.get(0), UUID.class),
                (String) values.get(1),
                ROW_MAPPER.convertValue(values.get(2), ApiWorkflowInfo.class),
                values.get(3) == null ? 0 : ((Number) values.get(3)).intValue(),
                ROW_MAPPER.convertValue(values.get(4), Task.State.class),
                values.get(5) == null ? -1 : ((Number) values.get(5)).longValue(),
                values.get(6) == null ? -1 : ((Number) values.get(6)).longValue(),
                values.get(7) == null ? -1 : ((Number) values.get(7)).longValue(),
                (String) values.get(8),
                (R) values.get(9),
                ROW_MAPPER.convertValue(values.get(10), ApiError.class),
                ROW_MAPPER.convertValue(values.get(11), new TypeReference<List<ResultWarning>>() { }));
    }

    /** The values in the order of PROPERTY_NAMES. */
    public List<Object> flatten() {
        return new ArrayList<>(Arrays.asList(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
                resultType, result, error, warnings));
    }

    public R getResult() {
        return result;
    }

    public ApiError getError() {
        return error;
    }

    @JsonIgnore
    public boolean isSucceeded() {
        return Task.State.SUCCEEDED.equals(state);
    }

    @JsonIgnore
    public boolean isFailed() {
        return Task.State.FAILED.equals(state);
    }

    @JsonIgnore
    public boolean isRunning() {
        return Task.State.RUNNING.equals(state);
    }

    @JsonIgnore
    public boolean isQueued() {
        return Task.State.QUEUED.equals(state);
    }

    @JsonIgnore
    public boolean isCompleted() {
        return isSucceeded() || isFailed();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiTask)) return false;
        ApiTask<?> that = (ApiTask<?>) o;
        return progress == that.progress && lastUpdated == that.lastUpdated && startTime == that.startTime
                && endTime == that.endTime && Objects.equals(id, that.id) && Objects.equals(user, that.user)
                && Objects.equals(workflowInfo, that.workflowInfo) && state == that.state
                && Objects.equals(resultType, that.resultType) && Objects.equals(result, that.result)
                && Objects.equals(error, that.error) && Objects.equals(warnings, that.warnings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime, resultType,
                result, error, warnings);
    }

    @Override
    public String toString() {
        return "ApiTask{id=" + id + ", user='" + user + "', workflowInfo=" + workflowInfo + ", progress=" + progress
                + ", state=" + state + ", lastUpdated=" + lastUpdated + ", startTime=" + startTime + ", endTime="
                + endTime + ", resultType='" + resultType + "', result=" + result + ", error=" + error
                + ", warnings=" + warnings + '}';
    }
}
