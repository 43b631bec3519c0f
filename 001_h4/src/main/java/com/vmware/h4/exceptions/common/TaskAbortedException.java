/*
 * Exception with no fields, declared with status 500 and error code TaskAborted; its fixed message
 * takes no placeholder arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        defaultMessage = "Task aborted due to service reboot.",
        httpStatus = 500,
        errorCode = "TaskAborted"
)
public class TaskAbortedException extends GenericServerException {
}
