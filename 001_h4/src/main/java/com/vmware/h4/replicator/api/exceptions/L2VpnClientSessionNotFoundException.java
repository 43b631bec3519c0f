/*
 * Reports a client session id that was not found on a given edge, as HTTP 404. It keeps both ids
 * for handlers.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_NOT_FOUND,
		errorCode = "L2VpnClientSessionNotFound",
		defaultMessage = "The client session '%s' in NSX Autonomous Edge '%s' was not found.")
public class L2VpnClientSessionNotFoundException extends GenericServerException {

	public final String clientSessionId, autonomousEdgeId;

	/**
	 * Arguments go to the superclass in placeholder order: the session id fills the first '%s' and
	 * the edge id fills the second. The fields then keep the same two values.
	 */
	public L2VpnClientSessionNotFoundException(final String clientSessionId, final String autonomousEdgeId) {
		super(clientSessionId, autonomousEdgeId);

		this.clientSessionId = clientSessionId;
		this.autonomousEdgeId = autonomousEdgeId;
	}

}
