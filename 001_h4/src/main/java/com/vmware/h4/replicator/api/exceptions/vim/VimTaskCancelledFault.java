package com.vmware.h4.replicator.api.exceptions.vim;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * VIM Task Cancelled fault.
 */
@Fault(errorCode = "VimTaskCancelled", httpStatus = 500, defaultMessage = "The task has been cancelled.")
public class VimTaskCancelledFault extends GenericServerException {
}
