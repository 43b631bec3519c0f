/*
 * Signals that the user cancelled a running task. It maps to HTTP 500, with no fields and a fixed
 * message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "TaskCancelled", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "The task has been cancelled by the user.")
public class TaskCancelledException extends GenericServerException {
}
