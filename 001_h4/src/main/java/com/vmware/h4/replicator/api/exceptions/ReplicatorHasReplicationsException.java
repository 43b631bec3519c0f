/*
 * Blocks removal while outgoing replications exist, as HTTP 400. It keeps the id that the message
 * labels as the manager.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "ReplicatorHasReplications",
		defaultMessage = "The manager '%s' can not be removed because outgoing replications are present.")
public class ReplicatorHasReplicationsException extends GenericServerException {

	public final String managerId;

	/**
	 * The id fills the single '%s' in the message and is stored in managerId. This matches the
	 * shape of the other removal faults.
	 */
	public ReplicatorHasReplicationsException(final String managerId) {
		super(managerId);
		this.managerId = managerId;
	}
}
