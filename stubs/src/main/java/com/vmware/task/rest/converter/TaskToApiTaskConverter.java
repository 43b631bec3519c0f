// Stand-in for the task library's TaskToApiTaskConverter: turns a job engine task into its REST form.
package com.vmware.task.rest.converter;

import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;

public interface TaskToApiTaskConverter {
    <R> ApiTask<R> toApiTask(Task<R> task);
}
