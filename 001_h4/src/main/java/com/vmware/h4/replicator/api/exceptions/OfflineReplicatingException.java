/*
 * Reports that the virtual machine is busy creating an offline instance and asks the caller to
 * retry later. It maps to HTTP 500 with no arguments.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "OfflineReplicating", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "The virtual machine is in the process of creating an offline instance. " +
                "Try again later.")
public class OfflineReplicatingException extends GenericServerException {
}
