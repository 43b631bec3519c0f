/*
 * Reports that the virtual machine has no replication configured, as HTTP 500. It carries no
 * fields and takes no arguments.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "ReplicationNotConfigured", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "The virtual machine is not configured for replication.")
public class ReplicationNotConfiguredException extends GenericServerException {
}
