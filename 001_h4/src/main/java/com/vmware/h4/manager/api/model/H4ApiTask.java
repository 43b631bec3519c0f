/*
 * Extends the generic ApiTask with the id of the site that runs the task and keeps that extra
 * value in step with ApiTask's flat list form. flatten appends site after the superclass values,
 * the List constructor reads it back from the last slot, and PROPERTY_NAMES appends "site" after
 * ApiTask's names, so all three put site at the end. Constructors either take the result type from
 * JSON or derive it from the result with TaskResultHelper.
 */
package com.vmware.h4.manager.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;
import com.vmware.task.rest.model.ResultWarning;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The H4 Api Task detail. Currently this class just add the processing site to the generic api task.
 */
@ApiModel(description = "Represents information related to task which can be monitored.")
@Since("4.4")
public class H4ApiTask<R> extends ApiTask<R>{

    @ApiModelProperty(value = "Site on which the task runs.", example = "site2")
    public final String site;

    /**
     * Hides ApiTask.PROPERTY_NAMES for code that reaches the field through H4ApiTask. It is built
     * once during class initialization.
     */
    public static final List<String> PROPERTY_NAMES = h4TaskPropertyNames();

    @JsonCreator
    public H4ApiTask(@JsonProperty("id") UUID id,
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
                     @JsonProperty("warnings") List<ResultWarning> warnings,
                     @JsonProperty("site") String site) {

        super(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime, resultType, result, error, warnings);
        this.site = site;
    }

    public H4ApiTask(

            UUID id,
            String user,
            ApiWorkflowInfo workflowInfo,
            int progress,
            Task.State state,
            long lastUpdated,
            long startTime,
            long endTime,
            R result,
            ApiError error,
            List<ResultWarning> warnings,
            String site) {


        // The result type is not passed in but derived from result, so it cannot disagree with the
        // stored value.
        super(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime, TaskResultHelper.determineResultType(result), result, error, warnings);
        this.site = site;
    }

    /**
     * Reverses flatten: the superclass reads its own slots, and site is cast from the last
     * element. A list whose last entry is not a String throws ClassCastException.
     */
    public H4ApiTask(List<Object> values) {
        super(values);
        this.site = (String)values.get(values.size() - 1);
    }

    public H4ApiTask(ApiTask<R> task, String site) {

        // Copies every public field of task except resultType and calls the ApiTask constructor
        // that takes no result type.
        super(task.id, task.user, task.workflowInfo, task.progress, task.state, task.lastUpdated, task.startTime, task.endTime, task.result, task.error, task.warnings);
        this.site = site;

    }

    public H4ApiTask<R> withResult(R result) {

        // Rebuilds through the JSON constructor with a result type recomputed for the new result
        // and keeps site and all the other fields.
        return new H4ApiTask<>(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime, TaskResultHelper.determineResultType(result), result, error, warnings, site);
    }

    @Override
    public List<Object> flatten() {
        // A new ArrayList is needed so that site can be appended without changing the list the
        // superclass returned.
        List<Object> flat = new ArrayList<>(super.flatten());
        flat.add(site);
        return flat;
    }

    protected static List<String> h4TaskPropertyNames(){
        List<String> names = new ArrayList<>(ApiTask.PROPERTY_NAMES);

        names.add("site");

        // Read-only, so callers cannot change the shared static list.
        return Collections.unmodifiableList(names);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof H4ApiTask)) return false;
        if (!super.equals(o)) return false;
        H4ApiTask<?> h4ApiTask = (H4ApiTask<?>) o;
        return Objects.equals(site, h4ApiTask.site);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), site);
    }

    @Override
    public String toString() {
        return "H4ApiTask{" +
                "site='" + site + '\'' +
                "} " + super.toString();
    }
}
