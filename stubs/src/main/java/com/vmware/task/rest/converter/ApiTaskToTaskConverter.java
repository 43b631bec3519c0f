// Stand-in for the task library's ApiTaskToTaskConverter: turns a task read over REST into a job engine task.
package com.vmware.task.rest.converter;

import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;

public interface ApiTaskToTaskConverter {
    <R> Task<R> toTask(ApiTask<R> task);
}
