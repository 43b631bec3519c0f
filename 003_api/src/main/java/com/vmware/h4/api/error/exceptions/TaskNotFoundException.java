/*
 * Fault for a reference to a task that does not exist, reported with HTTP 404. The id is both the
 * message argument and the taskId field.
 */
package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * The referenced task doesn't exist.
 */
@Fault(
        errorCode = "TaskNotFound",
        httpStatus = HttpServletResponse.SC_NOT_FOUND,
        defaultMessage = "Task '%s' was not found."
)
public class TaskNotFoundException extends GenericServerException {

    public final String taskId;

    public TaskNotFoundException(final String taskId) {
        super(taskId);
        this.taskId = taskId;
    }
}
