package com.vmware.h4.common.task;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.H4ExceptionProvider;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ResultWarning;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Default implementation of {@link ApiTaskToTaskConverter}
 */
public class H4ApiTaskToTaskConverter implements ApiTaskToTaskConverter {

   /**
    * Copies the task field by field. task.workflowInfo must not be null. The error is converted
    * only when present, otherwise the result has no error.
    */
   @Override
   public <R> Task<R> toTask(ApiTask<R> task) {
      return new Task<>(
            task.id,
            task.user,
            new WorkflowInfo(
                  task.workflowInfo.type,
                  task.workflowInfo.resourceType,
                  task.workflowInfo.resourceId,
                  task.workflowInfo.resourceName),
            task.progress,
            task.state,
            task.lastUpdated,
            task.startTime,
            task.endTime,
            task.result,
            task.error != null ? exceptionProvider().get(task.error) : null,
            createWarnings(task));
   }

   /**
    * Creates a list of {@link TaskWarning} objects from the task
    *
    * @param apiTask the task to create warnings from
    * @return the list of created warnings, or empty list if none.
    */
   private List<TaskWarning> createWarnings(ApiTask<?> apiTask) {
      // A null warning list and an empty one both give an immutable empty list.
      if (apiTask.warnings == null || apiTask.warnings.isEmpty()) {
         return Collections.emptyList();
      }

      // Keeps the source order, with one TaskWarning for each ResultWarning.
      return apiTask.warnings.stream()
            .map(this::createWarning)
            .collect(Collectors.toList());
   }

   /**
    * Converts error and cause independently, so either one may stay null in the resulting warning.
    */
   private TaskWarning createWarning(ResultWarning warning) {
      GenericServerException error = null;
      GenericServerException cause = null;
      if (warning.error != null) {
         error = exceptionProvider().get(warning.error);
      }

      if (warning.cause != null) {
         cause = exceptionProvider().get(warning.cause);
      }
      return new TaskWarning(error, cause);
   }

   /**
    * The exception provider to use.
    *
    * @return the exception provider to use
    */
   protected GenericServerExceptionProvider exceptionProvider() {
      return H4ExceptionProvider.instance();
   }
}
