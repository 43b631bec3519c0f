/*
 * Fault for a task whose status stopped updating in time. The task id fills the message's single
 * placeholder and stays readable as taskId.
 */
package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * Could not monitor a task due to timeout
 */
@Fault(
        errorCode = "TaskMonitoringTimeOut",
        httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        defaultMessage ="Assuming task '%s' failed, because its status did not update in a timely fashion."
)
public class TaskMonitoringTimeOutException extends GenericServerException {

    public final String taskId;

    /**
     * One String parameter lets the provider rebuild this exception from one arg.
     */
    public TaskMonitoringTimeOutException(String taskId) {
        super(taskId);
        this.taskId = taskId;
    }
}
