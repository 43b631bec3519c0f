/*
 * Reports a virtual machine whose state blocks the operation, as HTTP 500. Its error code,
 * VmInvalidState, differs from the class name.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(errorCode = "VmInvalidState", httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "The virtual machine is in invalid state.")
public class InvalidVmStateException extends GenericServerException {
}
