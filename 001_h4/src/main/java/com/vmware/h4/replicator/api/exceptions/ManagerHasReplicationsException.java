/*
 * Blocks removal of a manager that still manages replications, as HTTP 400. It keeps the manager
 * id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "ManagerHasReplications",
		defaultMessage = "The manager '%s' can not be removed because there are replications that are managed by it.")
public class ManagerHasReplicationsException extends GenericServerException {

	public final String managerId;

	/**
	 * Passes the manager id to the message's one '%s' placeholder and keeps it in managerId, the
	 * same way the other manager faults do.
	 */
	public ManagerHasReplicationsException(final String managerId) {
		super(managerId);
		this.managerId = managerId;
	}
}
