/*
 * Blocks removal of a manager that still has registered edges, as HTTP 400. It keeps the manager
 * id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "ManagerHasAutonomousEdges",
		defaultMessage = "The manager '%s' can not be removed because there are registered NSX Autonomous Edges.")
public class ManagerHasRegisteredAutonomousEdgesException extends GenericServerException {

	public final String managerId;

	/**
	 * The manager id fills the single '%s' in the message and is kept in managerId for callers
	 * that need it without parsing text.
	 */
	public ManagerHasRegisteredAutonomousEdgesException(final String managerId) {
		super(managerId);
		this.managerId = managerId;
	}
}
