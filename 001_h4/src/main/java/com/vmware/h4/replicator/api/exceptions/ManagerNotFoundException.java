/*
 * Reports a manager id that matches no manager, as HTTP 404. It keeps the id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_NOT_FOUND,
		errorCode = "ManagerNotFound",
		defaultMessage = "The manager '%s' was not found.")
public class ManagerNotFoundException extends GenericServerException {

	public final String managerId;

	/**
	 * The id fills the single '%s' in the message and is stored in managerId.
	 */
	public ManagerNotFoundException(final String managerId) {
		super(managerId);
		this.managerId = managerId;
	}
}
