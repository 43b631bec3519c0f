/*
 * Turns an engine task into its REST form by copying its fields. The task's failure, and each
 * warning's error and cause, go through the shared ApiErrorProvider, so task errors look like
 * other API errors.
 */
package com.vmware.h4.common.error;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;
import com.vmware.task.rest.model.ResultWarning;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TaskToApiTaskConverterImpl implements TaskToApiTaskConverter {

   private final ApiErrorProvider apiErrorProvider;

   public TaskToApiTaskConverterImpl(ApiErrorProvider apiErrorProvider) {
      this.apiErrorProvider = apiErrorProvider;
   }

   @Override
   public <R> ApiTask<R> toApiTask(Task<R> task) {
      List<ResultWarning> warnings = Collections.emptyList();
      // A null warnings list and an empty one both yield an empty list, never null.
      if (task.warnings != null && !task.warnings.isEmpty()) {
         warnings = task.warnings.stream()
                 .map(w -> new ResultWarning(this.getApiError(w.error), this.getApiError(w.cause)))
                 .collect(Collectors.toList());
      }

      // The result is sent only for a succeeded task and the error only for a failed one; any
      // other state gets null for both.
      return new ApiTask<>(
              task.id,
              task.user,
              new ApiWorkflowInfo(task.workflowInfo.type, task.workflowInfo.resourceType, task.workflowInfo.resourceId, task.workflowInfo.resourceName),
              task.progress,
              task.state,
              task.lastUpdated,
              task.startTime,
              task.endTime,
              task.isSucceeded() ? task.getResult() : null,
              task.isFailed() ? getApiError(task.getError()) : null,
              warnings);
   }

   /**
    * Converts exception into ApiError.
    *
    * @param e exception to convert
    * @return ApiError pojo
    */
   private ApiError getApiError(Exception e) {
      // A warning may lack an error or a cause, so null maps to null instead of reaching
      // convertException.
      if (e == null) {
         return null;
      }
      return apiErrorProvider.convertException(e);
   }
}
