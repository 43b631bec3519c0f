package com.vmware.h4.replicator.api.exceptions.vim;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * VIM Task in Progress fault.
 */
@Fault(errorCode = "VimTaskInProgress", httpStatus = 500, defaultMessage = "Another task is already in progress on the object in vCenter Server. Please try again later.")
public class TaskInProgressFault extends GenericServerException {
}
