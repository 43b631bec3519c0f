// Stand-in for the data mover client library's DataMoverApiTaskToTaskConverter: turns a data mover task into a
// job engine task; the task's error and warnings become the data mover's ApiFault with their code, message and
// arguments.
package com.vmware.h4dm.client;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4dm.client.fault.ApiFault;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.stream.Collectors;

public class DataMoverApiTaskToTaskConverter implements ApiTaskToTaskConverter {

    @Override
    public <R> Task<R> toTask(ApiTask<R> task) {
        return new Task<>(task.id, task.user,
                task.workflowInfo == null ? null : new WorkflowInfo(task.workflowInfo.type,
                        task.workflowInfo.resourceType, task.workflowInfo.resourceId, false,
                        task.workflowInfo.resourceName),
                task.progress, task.state, task.lastUpdated, task.startTime, task.endTime, task.result,
                fault(task.error),
                task.warnings == null ? Collections.emptyList() : task.warnings.stream()
                        .map(w -> new TaskWarning(fault(w.error), fault(w.cause)))
                        .collect(Collectors.toList()));
    }

    private static ApiFault fault(ApiError error) {
        return error == null ? null : new ApiFault(error.code, error.msg, error.args);
    }
}
