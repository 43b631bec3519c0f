/*
 * Reports that the virtual machine already has an active replication, as HTTP 500. It has no
 * fields and a fixed message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "ReplicationAlreadyEnabled", httpStatus = SC_INTERNAL_SERVER_ERROR,
		defaultMessage = "The virtual machine has an active replication enabled.")
public class ReplicationAlreadyEnabledException extends GenericServerException {

}
