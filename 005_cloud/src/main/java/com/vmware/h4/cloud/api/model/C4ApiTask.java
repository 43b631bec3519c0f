/*
 * Extends the generic task model with the name of the site the task runs on, and carries site as
 * an extra trailing value in the base class's representations. Site is appended last both to the
 * flat value list from flatten and to PROPERTY_NAMES, and the list constructor reads it back from
 * the last slot, so all three must stay in step. Constructors that take no result type derive it
 * from the result through TaskResultHelper, and withResult does the same. JSON output goes through
 * C4ApiTaskConverter rather than plain field serialization.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.api.model.versioning.C4ApiTaskConverter;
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
import java.util.UUID;

@JsonSerialize(converter = C4ApiTaskConverter.class)
@ApiModel(
      description = "Represents information related to task which can be monitored.")
public class C4ApiTask<R> extends ApiTask<R> {

   @ApiModelProperty(
         value = "Site on which the task runs.",
         example = "site2")
   public final String site;
   public static final List<String> PROPERTY_NAMES = c4TaskPropertyNames();

   @JsonCreator
   public C4ApiTask(
         @JsonProperty("id") UUID id,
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

   public C4ApiTask(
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
      super(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
            TaskResultHelper.determineResultType(result), result, error, warnings);
      this.site = site;
   }

   /**
    * Rebuilds a task from a list laid out like flatten's output. The base class consumes the
    * values, and the last element is cast to the site, so a non-String there throws
    * ClassCastException and a null gives a null site.
    */
   public C4ApiTask(List<Object> values) {
      super(values);
      site = (String)values.get(values.size() - 1);
   }

   /**
    * Copies the base fields of an existing task and attaches the site. The task's resultType is
    * not passed on, because the base constructor used here receives no result type.
    */
   public C4ApiTask(ApiTask<R> task, String site) {
      super(task.id, task.user, task.workflowInfo, task.progress,
            task.state, task.lastUpdated, task.startTime, task.endTime,
            task.result, task.error, task.warnings);
      this.site = site;
   }

   /**
    * Returns a new task that keeps every field, site included, but swaps in the given result and
    * recomputes resultType for it; this instance is left unchanged.
    */
   public C4ApiTask<R> withResult(R result) {
      return new C4ApiTask<>(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
            TaskResultHelper.determineResultType(result), result, error, warnings, site);
   }

   @Override
   public List<Object> flatten() {
      List<Object> flat = new ArrayList<>(super.flatten());
      flat.add(site);
      return flat;
   }

   /**
    * Runs during class initialization, after ApiTask's own static list exists, and produces that
    * list plus "site" as an unmodifiable copy.
    */
   protected static List<String> c4TaskPropertyNames() {
      List<String> names = new ArrayList<>(ApiTask.PROPERTY_NAMES);
      names.add("site");
      return Collections.unmodifiableList(names);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof C4ApiTask)) {
         return false;
      }
      if (!super.equals(o)) {
         return false;
      }
      C4ApiTask<?> that = (C4ApiTask<?>) o;
      return site != null ? site.equals(that.site) : that.site == null;
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // This is a standard 31-multiplier mix: with a super hash of 7 and a null site the result is
      // 31*7+0 = 217.
      result = 31 * result + (site != null ? site.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "C4ApiTask{" +
             "site='" + site + '\'' +
             "} " + super.toString();
   }
}
